/*
 * Value pair of two strings, playerJs and styles, compared field by field null-safely.
 */
package apk.install;

import kotlin.jvm.internal.Intrinsics;

public final class BundleAssets {

    public final String playerJs;

    public final String styles;

    public BundleAssets(String playerJs, String styles) {
        this.playerJs = playerJs;
        this.styles = styles;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BundleAssets)) {
            return false;
        }
        BundleAssets bundleAssets = (BundleAssets) obj;
        return Intrinsics.areEqual(this.playerJs, bundleAssets.playerJs) && Intrinsics.areEqual(this.styles, bundleAssets.styles);
    }

    public final int hashCode() {
        // A playerJs hash of 5 and a styles hash of 2 give 5*31+2 = 157; both fields must be
        // non-null here.
        return this.styles.hashCode() + (this.playerJs.hashCode() * 31);
    }

    public final String toString() {
        return "BundleAssets(playerJs=" + this.playerJs + ", styles=" + this.styles + ")";
    }
}
