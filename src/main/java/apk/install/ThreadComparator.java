/*
 * Comparator with two orderings, chosen by order. Order 0 sorts map entries keyed by Thread by
 * thread name: a null name sorts first, and the same String instance compares equal. Any other
 * order sorts Resolution objects by pixel area, largest first, multiplying in long so that large
 * dimensions cannot wrap around.
 */
package apk.install;

import java.util.Comparator;
import java.util.Map;

public final class ThreadComparator implements Comparator {
    public final int order;

    public ThreadComparator(int order) {
        this.order = order;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.order) {
            case 0:
                String name = ((Thread) ((Map.Entry) obj).getKey()).getName();
                String name2 = ((Thread) ((Map.Entry) obj2).getKey()).getName();
                if (name == name2) {
                    return 0;
                }
                if (name == null) {
                    return -1;
                }
                if (name2 == null) {
                    return 1;
                }
                return name.compareTo(name2);
            default:
                // Larger area first
                Resolution second = (Resolution) obj2;
                Resolution first = (Resolution) obj;
                // For example, 1920x1080 (2,073,600 pixels) sorts before 1280x720 (921,600
                // pixels), because the arguments are swapped in the comparison.
                return Long.valueOf((long) second.width * second.height).compareTo(Long.valueOf((long) first.width * first.height));
        }
    }
}
