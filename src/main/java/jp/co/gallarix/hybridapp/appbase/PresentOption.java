/*
 * The present case of Option; get and orNull both return the stored value, which the constructor
 * stores without checking for null.
 */
package jp.co.gallarix.hybridapp.appbase;

public final class PresentOption<T> extends Option<T> {
    public final T value;

    public PresentOption(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public T orNull() {
        return value;
    }
}
