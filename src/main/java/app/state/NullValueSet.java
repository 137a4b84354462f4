/*
 * A single shared option set whose fields are all unset, exposed through INSTANCE.
 */
package app.state;

import java.util.Arrays;

import common.ObjectUtils;

import options.OptionSet;

public final class NullValueSet implements OptionSet {
    public static final NullValueSet INSTANCE;
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NullValueSet)) {
            return false;
        }
        // every instance holds the same unset values
        return ObjectUtils.equal(null, null) && ObjectUtils.equal(null, null) && ObjectUtils.equal(null, null) && ObjectUtils.equal(null, null) && ObjectUtils.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // The array is fixed, so every instance yields the same hash code, in line with equals,
        // which never looks at instance state.
        final Object[] array = new Object[9];
        array[0] = Boolean.FALSE;
        array[1] = Boolean.FALSE;
        array[2] = null;
        array[3] = Boolean.FALSE;
        array[4] = Boolean.FALSE;
        array[5] = null;
        array[6] = null;
        array[7] = null;
        array[8] = null;
        return Arrays.hashCode(array);
    }

    static {
        // Created once at class load, so INSTANCE is set before any caller can read it.
        INSTANCE = new NullValueSet();
    }
}
