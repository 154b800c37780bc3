// Stands in for androidx.lifecycle's LifecycleRegistry: d(event) moves state (a Lifecycle.State ordinal,
// 1 INITIALIZED) to the event's target.
package androidx.lifecycle;

public final class r_2 {
    public int state = 1;

    public void d(j_2 event) {
        state = event.target;
    }
}
