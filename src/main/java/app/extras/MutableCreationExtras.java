/*
 * A creation-extras map that starts as a copy of another instance's entries; later changes to this
 * map leave the source map untouched.
 */
package app.extras;

import java.util.LinkedHashMap;

public final class MutableCreationExtras extends CreationExtras {
    public MutableCreationExtras(int n) {
        this(EmptyCreationExtras.INSTANCE);
    }

    public MutableCreationExtras(CreationExtras initialExtras) {
        super();
        LinkedHashMap initial = initialExtras.extras;
        this.extras.putAll(initial);
    }
}
