// Stands in for androidx.lifecycle's Lifecycle.Event; target is the Lifecycle.State ordinal the event
// leads to (2 CREATED, 3 STARTED).
package androidx.lifecycle;

public enum j_2 {
    ON_PAUSE(3),
    ON_STOP(2);

    public final int target;

    j_2(int target) {
        this.target = target;
    }
}
