package jp.co.gallarix.hybridapp.appbase;

public abstract class OptionUtils {
    /**
     * A null argument throws NullPointerException. Use ofNullable when the value may be absent.
     */
    public static Option of(Object obj) {
        if (obj != null) {
            return new PresentOption(obj);
        }
        throw null;
    }

    public static Option ofNullable(Object obj) {
        if (obj == null) {
            return EmptyOption.INSTANCE;
        }
        return new PresentOption(obj);
    }
}
