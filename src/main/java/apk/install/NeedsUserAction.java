/*
 * Wraps the install confirmation Intent that the status broadcast supplies when the user must act.
 */
package apk.install;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class NeedsUserAction {

    public final Intent confirmIntent;

    public NeedsUserAction(Intent intent) {
        this.confirmIntent = intent;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NeedsUserAction)) {
            return false;
        }
        // Intent does not override equals, so two wrappers are equal only when they hold the same
        // Intent instance.
        return Intrinsics.areEqual(this.confirmIntent, ((NeedsUserAction) obj).confirmIntent);
    }

    public final int hashCode() {
        return this.confirmIntent.hashCode();
    }

    public final String toString() {
        return "NeedsUserAction(confirm=" + this.confirmIntent + ")";
    }
}
