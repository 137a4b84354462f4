/*
 * Singleton ValueHandler whose handle always throws TypeChecks.unexpected(obj); loading the class
 * registers a single Subject entry holding Leaf(1).
 */
package font;

import common.TypeChecks;
import handler.ValueHandler;

public final class ClassTypeCheckTwo implements ValueHandler {
    public static final ClassTypeCheckTwo INSTANCE = new ClassTypeCheckTwo();

    @Override
    public void handle(Object obj, Object context) {
        throw
                TypeChecks.unexpected(obj);
    }

    static {
        TypeChecks.register(TypeChecks.entry(
            Subject.class, new Leaf(1)
        ));
    }
}
