package apk.install;

import java.util.List;

/**
 * Display modes for a copy, largest area first. noModeFits is true when no mode has 98 % of the
 * wanted pixels, so the copy has to be scaled.
 */
public final class CopyPlan {
    public final List<Resolution> modes;
    public final boolean noModeFits;

    public CopyPlan(List<Resolution> modes, boolean noModeFits) {
        this.modes = modes;
        this.noModeFits = noModeFits;
    }
}
