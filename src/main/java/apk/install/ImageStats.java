package apk.install;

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
}
