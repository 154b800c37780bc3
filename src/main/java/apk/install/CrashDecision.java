/*
 * Immutable value holding one crash-handling outcome: whether to persist a crash row, attempt a
 * relaunch, kill a wedged process, and an attempt count. equals, hashCode and toString all cover
 * exactly these four fields, so two decisions with the same values are interchangeable as map
 * keys.
 */
package apk.install;

public final class CrashDecision {
    public final boolean persistCrashRow;
    public final boolean attemptRelaunch;
    public final boolean killWedged;
    public final int attempts;

    public CrashDecision(boolean persistCrashRow, boolean attemptRelaunch, boolean killWedged, int attempts) {
        this.persistCrashRow = persistCrashRow;
        this.attemptRelaunch = attemptRelaunch;
        this.killWedged = killWedged;
        this.attempts = attempts;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CrashDecision)) {
            return false;
        }
        CrashDecision crashDecision = (CrashDecision) other;
        return this.persistCrashRow == crashDecision.persistCrashRow &&
                this.attemptRelaunch == crashDecision.attemptRelaunch &&
                this.killWedged == crashDecision.killWedged &&
                this.attempts == crashDecision.attempts;
    }

    public final int hashCode() {
        boolean persistCrashRow = this.persistCrashRow;
        int hash = Boolean.hashCode(persistCrashRow);
        // Folds the fields with multiplier 31 in order persistCrashRow, attemptRelaunch,
        // killWedged, attempts. Example: all false and attempts 0 gives
        // ((1237·31+1237)·31+1237)·31 = 38078571.
        return Integer.hashCode(this.attempts) + ((Boolean.hashCode(this.killWedged) + ((Boolean.hashCode(this.attemptRelaunch) + (hash * 31)) * 31)) * 31);
    }

    public final String toString() {
        boolean persistCrashRow = this.persistCrashRow;
        boolean attemptRelaunch = this.attemptRelaunch;
        boolean killWedged = this.killWedged;
        int attempts = this.attempts;
        // The text starts with "Decision", not the class name.
        StringBuilder sb = new StringBuilder("Decision(persistCrashRow=");
        sb.append(persistCrashRow);
        sb.append(", attemptRelaunch=");
        sb.append(attemptRelaunch);
        sb.append(", killWedged=");
        sb.append(killWedged);
        sb.append(", attempts=");
        sb.append(attempts);
        sb.append(")");
        return sb.toString();
    }
}
