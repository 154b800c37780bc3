package apk.install;

import java.util.Objects;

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

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof StampedValue)) return false;
        StampedValue o = (StampedValue) other;
        return epochMs == o.epochMs && Objects.equals(value, o.value) && Objects.equals(raw, o.raw);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(epochMs, value, raw);
    }

    @Override
    public final String toString() {
        return "StampedValue(epochMs=" + epochMs + ", value=" + value + ", raw=" + raw + ")";
    }
}
