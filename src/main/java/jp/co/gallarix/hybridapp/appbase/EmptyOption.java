/*
 * The absent case of Option, holding no state, so the one raw INSTANCE can serve for any element
 * type.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.NoSuchElementException;

public final class EmptyOption<T> extends Option<T> {
    public static final EmptyOption INSTANCE = new EmptyOption();

    @Override
    public T get() {
        throw new NoSuchElementException();
    }

    @Override
    public T orNull() {
        return null;
    }
}
