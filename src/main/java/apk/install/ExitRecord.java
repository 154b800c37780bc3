/*
 * Immutable value holding one process exit: a millisecond timestamp, a reason code, and an
 * optional description and process name, with equality and hashing over all four fields.
 */
package apk.install;

import kotlin.jvm.internal.Intrinsics;

public final class ExitRecord {

    public final long timestampMs;
    public final int reasonCode;
    public final String description;
    public final String processName;

    public ExitRecord(long timestampMs, int reasonCode, String description, String processName) {
        this.timestampMs = timestampMs;
        this.reasonCode = reasonCode;
        this.description = description;
        this.processName = processName;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ExitRecord)) return false;

        ExitRecord rhs = (ExitRecord) other;
        if (this.timestampMs != rhs.timestampMs) return false;
        if (this.reasonCode != rhs.reasonCode) return false;
        // Strings are compared null-safely, so two records whose descriptions are both null count
        // as equal.
        if (!Intrinsics.areEqual(this.description, rhs.description)) return false;
        if (!Intrinsics.areEqual(this.processName, rhs.processName)) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        long timestamp = this.timestampMs;
        // Uses the usual multiply-by-31 hash, folding the long's two 32-bit halves and treating
        // null strings as 0. Example: timestampMs=1, reasonCode=2 and both strings null give 33,
        // then 1023, then 31713.
        int code = (int) (timestamp ^ (timestamp >>> 32)) * 31 + this.reasonCode;
        String desc = this.description;
        code = (code * 31) + (desc == null ? 0 : desc.hashCode());
        String name = this.processName;
        code = (code * 31) + (name != null ? name.hashCode() : 0);
        return code;
    }

    @Override
    public final String toString() {
        return "ExitRecord(timestampMs=" + this.timestampMs
                + ", reasonCode=" + this.reasonCode
                + ", description=" + this.description
                + ", processName=" + this.processName + ")";
    }
}
