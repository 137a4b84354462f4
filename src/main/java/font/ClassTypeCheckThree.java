/*
 * Singleton ValueHandler whose handle always throws the exception built by TypeChecks.unexpected
 * for the given object. Initialising the class registers one entry for Subject that holds four
 * more nested Subject entries, innermost Leaf(1), wrapped outward with 2, 4, 5 and 6.
 */
package font;

import common.TypeChecks;
import handler.ValueHandler;

public final class ClassTypeCheckThree implements ValueHandler {
    public static final ClassTypeCheckThree INSTANCE = new ClassTypeCheckThree();

    @Override
    public void handle(Object obj, Object context) {
        // handle never returns normally, so callers get this exception for every input.
        throw
                TypeChecks.unexpected(obj);
    }

    static {
        // Runs once, when the class is initialised, for example on first access to INSTANCE.
        TypeChecks.register(TypeChecks.entry(
            Subject.class,
            TypeChecks.wrap(
                TypeChecks.entry(
                    Subject.class,
                    TypeChecks.wrap(
                        TypeChecks.entry(
                            Subject.class,
                            TypeChecks.wrap(
                                TypeChecks.entry(
                                    Subject.class,
                                    TypeChecks.wrap(
                                        TypeChecks.entry(
                                            Subject.class,
                                            new Leaf(1)
                                        ), 2
                                    )
                                ), 4
                            )
                        ), 5
                    )
                ), 6
            )
        ));
    }
}
