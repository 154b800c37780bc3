/*
 * Immutable value recording a labelled exit with its stack text and time, with equality and
 * hashing over all three fields.
 */
package apk.install;

import kotlin.jvm.internal.Intrinsics;

public final class PendingExit {

    public final String label;
    public final String stack;
    public final long occurredAtMs;

    public PendingExit(long occurredAtMs, String label, String stack) {
        this.label = label;
        this.stack = stack;
        this.occurredAtMs = occurredAtMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PendingExit)) return false;

        PendingExit rhs = (PendingExit) other;
        if (!Intrinsics.areEqual(this.label, rhs.label)) return false;
        if (!Intrinsics.areEqual(this.stack, rhs.stack)) return false;
        if (this.occurredAtMs != rhs.occurredAtMs) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // label and stack must be non-null because their hashCode is called directly. Example:
        // label "a", stack "b" and time 0 give 97*31=3007, then (3007+98)*31=96255, plus 0.
        int code = this.label.hashCode() * 31;
        code = (code + this.stack.hashCode()) * 31;
        long timestamp = this.occurredAtMs;
        code += (int) (timestamp ^ (timestamp >>> 32));
        return code;
    }

    @Override
    public final String toString() {
        return "PendingExit(label=" + this.label
                + ", stack=" + this.stack
                + ", occurredAtMs=" + this.occurredAtMs + ")";
    }
}
