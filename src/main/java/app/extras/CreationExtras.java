/*
 * Holds a map of extras and bases equality, hashing and text form solely on that map, so two
 * instances with equal entries compare equal whatever their concrete subclass.
 */
package app.extras;

import runtime.Checks;

import java.util.LinkedHashMap;

public abstract class CreationExtras {
    public final LinkedHashMap extras = new LinkedHashMap();

    @Override
    public final boolean equals(Object other) {
        if (other instanceof CreationExtras) {
            LinkedHashMap otherMap = ((CreationExtras)other).extras;
            return Checks.areEqual(this.extras, otherMap);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.extras.hashCode();
    }

    @Override
    public final String toString() {
        return "CreationExtras(extras=" + this.extras + ')';
    }
}
