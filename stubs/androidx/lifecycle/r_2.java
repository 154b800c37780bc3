// Stands in for androidx.lifecycle's LifecycleRegistry: d(event) moves state (a Lifecycle.State ordinal,
// 1 INITIALIZED) to the event's target and tells each observer, in order.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class r_2 {
    public int state = 1;
    public final List<Function1<j_2, ?>> observers = new ArrayList<>();

    public void d(j_2 event) {
        if (state == event.target) {
            return;
        }
        state = event.target;
        for (Function1<j_2, ?> observer : new ArrayList<>(observers)) {
            observer.invoke(event);
        }
    }
}
