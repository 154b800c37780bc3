/*
 * A value type holding one reason string. Equality and the hash code are defined by that string
 * alone.
 */
package apk.install;

import app.kiosk.support.KioskSupport;
import kotlin.jvm.internal.Intrinsics;

public final class Drop extends KioskSupport {
    public final String reason;

    public Drop(String reason) {
        this.reason = reason;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Drop)) {
            return false;
        }
        Drop drop = (Drop) other;
        return Intrinsics.areEqual(this.reason, drop.reason);
    }

    @Override
    public int hashCode() {
        // A null reason makes this throw NullPointerException, while equals accepts null reasons
        // through Intrinsics.areEqual.
        return this.reason.hashCode();
    }

    public String toString() {
        return "Drop(reason=" + this.reason + ")";
    }
}
