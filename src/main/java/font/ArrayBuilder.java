/*
 * Collects objects into a growable Object array and exposes them as an ArrayElementList, while the
 * same fields also drive an animator callback on an ActionBarContextView stored in elements. In
 * the builder role, frozen means build has handed out the current array, so the next
 * ensureCapacity copies it before any write. In the callback role, onCancel sets frozen so onEnd
 * skips its work, and onStart clears it again.
 */
package font;

import androidx.appcompat.widget.ActionBarContextView;

import animation.AnimatorCallback;

import java.util.Arrays;

// Shares its fields between an array-backed list builder and an action bar animation callback.
public final class ArrayBuilder implements AnimatorCallback {
    public Object elements;
    public int size;
    public boolean frozen;

    public ArrayBuilder() {
        elements = new Object[4];
        this.size = 0;
    }

    @Override
    public void onEnd() {
        if (frozen) {
            return;
        }
        ActionBarContextView contextView = (ActionBarContextView)elements;
        contextView.O = null;
        ActionBarContextView.b(contextView, size);
    }

    @Override
    public void onCancel() {
        frozen = true;
    }

    @Override
    public void onStart() {
        ActionBarContextView.a(
            (ActionBarContextView)elements
        );
        frozen = false;
    }

    public void append(Object val) {
        // getClass throws NullPointerException on a null value before size or the array is
        // touched.
        val.getClass();
        ensureCapacity(size + 1);
        Object[] arrRef = (Object[])elements;
        int i = size++;
        arrRef[i] = val;
    }

    public void ensureCapacity(int min) {
        Object[] arr = (Object[])elements;
        int oldCapacity = arr.length;
        if (oldCapacity < min) {
            // Grows by about half plus one; for example, capacity 4 needing 5 becomes 4 + 2 + 1 =
            // 7.
            int newCapacity =
                oldCapacity + (oldCapacity >> 1) + 1
            ;
            if (newCapacity < min) {
                // If that is still too small, the next power of two at or above min is used; for
                // example, 4 needing 20 gives highestOneBit(19) = 16, doubled to 32.
                int hi = Integer.highestOneBit(min - 1);
                newCapacity = hi + hi;
            }
            // A capacity that overflowed to a negative number is clamped to the largest int.
            if (newCapacity < 0) {
                newCapacity = Integer.MAX_VALUE;
            }
            elements = Arrays.copyOf(arr, newCapacity);
            this.frozen = false;
        } else if (frozen) {
            // The array was shared by a previous build, so it is cloned and the list returned
            // earlier keeps its contents.
            elements = arr.clone();
            frozen = false;
        }
    }

    public ArrayElementList build() {
        frozen = true;
        Object[] arr = (Object[])elements;
        int count = size;
        ElementCursor emptyCursor = ElementList.EMPTY_CURSOR;
        if (count == 0) {
            return ArrayElementList.EMPTY;
        }
        return new ArrayElementList(arr, count);
    }

    public ArrayBuilder(int ignored) {}
}
