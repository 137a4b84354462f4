/*
 * Wraps values in Option: of requires a non-null value, and ofNullable returns the shared
 * EmptyOption for null.
 */
package jp.co.gallarix.hybridapp.appbase;

public abstract class OptionUtils {
    public static Option of(Object value) {
        if (value != null) {
            return new PresentOption(value);
        }
        // A null argument ends in a NullPointerException.
        throw null;
    }

    public static Option ofNullable(Object value) {
        if (value == null) {
            return EmptyOption.INSTANCE;
        }
        return new PresentOption(value);
    }
}
