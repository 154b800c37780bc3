package apk.install;

import java.util.Comparator;

/**
 * first decides; on a tie the wider mode comes first.
 */
public final class SortComparator implements Comparator<Resolution> {
    public final Comparator first;

    public SortComparator(Comparator first) {
        this.first = first;
    }

    @Override
    public final int compare(Resolution a, Resolution b) {
        int c = first.compare(a, b);
        return c != 0 ? c : Integer.compare(b.width, a.width);
    }
}
