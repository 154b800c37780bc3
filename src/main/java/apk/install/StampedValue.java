package apk.install;

/**
 * A stored token: epochMs from its "brix1:<epochMs>:" stamp (0 when unstamped), the value, and
 * the stored text.
 */
public final class StampedValue {
    public final long epochMs;
    public final String value;
    public final String raw;

    public StampedValue(long epochMs, String value, String raw) {
        this.epochMs = epochMs;
        this.value = value;
        this.raw = raw;
    }
}
