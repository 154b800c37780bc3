package apk.install;

import java.util.Objects;

/**
 * Frame statistics: luma mean (0-255), luma variance and the share of edge pixels (0-1).
 */
public final class ImageStats {
    public final double lumaMean;
    public final double lumaVariance;
    public final double edgeDensity;

    public ImageStats(double lumaMean, double lumaVariance, double edgeDensity) {
        this.lumaMean = lumaMean;
        this.lumaVariance = lumaVariance;
        this.edgeDensity = edgeDensity;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ImageStats)) return false;
        ImageStats o = (ImageStats) other;
        return Double.compare(lumaMean, o.lumaMean) == 0 && Double.compare(lumaVariance, o.lumaVariance) == 0
                && Double.compare(edgeDensity, o.edgeDensity) == 0;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(lumaMean, lumaVariance, edgeDensity);
    }

    @Override
    public final String toString() {
        return "ImageStats(lumaMean=" + lumaMean + ", lumaVariance=" + lumaVariance + ", edgeDensity=" + edgeDensity + ")";
    }
}
