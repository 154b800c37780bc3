/*
 * Immutable connectivity signal pairing a ConnectivityState kind with a network-available flag and
 * a reason string. equals compares all three fields, with a null-tolerant check for the reason.
 * hashCode calls kind.hashCode() and jsReason.hashCode() directly, so both must be non-null for
 * hashing. toString prints with a "Signal(" prefix rather than the class name.
 */
package apk.install;

public final class SignalEvent {
    public final ConnectivityState kind;
    public final boolean networkAvailable;
    public final String jsReason;

    public SignalEvent(ConnectivityState kind, boolean networkAvailable, String jsReason) {
        this.kind = kind;
        this.networkAvailable = networkAvailable;
        this.jsReason = jsReason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SignalEvent)) {
            return false;
        }
        SignalEvent signalEvent = (SignalEvent) obj;
        if (this.kind != signalEvent.kind || this.networkAvailable != signalEvent.networkAvailable || !kotlin.jvm.internal.Intrinsics.areEqual(this.jsReason, signalEvent.jsReason)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.jsReason.hashCode() + (((this.kind.hashCode() * 31) + (this.networkAvailable ? 1231 : 1237)) * 31);
    }

    @Override
    public final String toString() {
        return "Signal(kind=" + this.kind + ", networkAvailable=" + this.networkAvailable + ", jsReason=" + this.jsReason + ")";
    }
}
