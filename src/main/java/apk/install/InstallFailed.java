/*
 * Value object for a failed package install: a status code and an optional message. The
 * constructor takes the message first, unlike the field order.
 */
package apk.install;

import kotlin.jvm.internal.Intrinsics;

public final class InstallFailed {

    public final int status;

    public final String message;

    public InstallFailed(String message, int status) {
        this.status = status;
        this.message = message;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstallFailed)) {
            return false;
        }
        InstallFailed other = (InstallFailed) obj;
        return this.status == other.status && Intrinsics.areEqual(this.message, other.message);
    }

    public final int hashCode() {
        // A null message hashes as 0, so status 3 with no message yields 93.
        return (this.status * 31) + (this.message == null ? 0 : this.message.hashCode());
    }

    public final String toString() {
        return "Failed(status=" + this.status + ", message=" + this.message + ")";
    }
}
