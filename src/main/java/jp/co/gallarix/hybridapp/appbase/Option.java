package jp.co.gallarix.hybridapp.appbase;

/**
 * A value that may be absent, as JSONUtilities' readers return it. Made by OptionUtils or as
 * PresentOption / EmptyOption.
 */
public abstract class Option<T> {
    /**
     * The value. An empty option throws NoSuchElementException.
     */
    public abstract T get();

    /**
     * The value, or null when empty.
     */
    public abstract T orNull();
}
