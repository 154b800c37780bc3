package apk.install;

/**
 * Relaunch attempt state with an exponential backoff capped at 15 minutes.
 */
public final class RelaunchBackoff {
    public final int maxAttempts;

    public boolean relaunchRequested;
    public int attemptCount;
    public long lastLaunchTime;

    public RelaunchBackoff() {
        this.maxAttempts = 3;
    }

    public final long backoffMillis(int attemptNumber) {
        // The delay is 60000 << shift. A shift of 2 gives 240000. From shift 4 (960000) upward, or
        // on overflow to 0 or below, the result is capped at 900000.
        long j = 60000L << kotlin.ranges.RangesKt.coerceIn(attemptNumber - 1, 0, 20);
        return (j <= 0L || j > 900000L) ? 900000L : j;
    }
}
