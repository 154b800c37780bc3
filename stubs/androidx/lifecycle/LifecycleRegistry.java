// Stands in for androidx.lifecycle's LifecycleRegistry (lifecycle-runtime, served as an AAR only):
// handleLifecycleEvent(event) moves state to the event's target state.
package androidx.lifecycle;

public final class LifecycleRegistry {
    public Lifecycle.State state = Lifecycle.State.INITIALIZED;

    public void handleLifecycleEvent(Lifecycle.Event event) {
        state = event.getTargetState();
    }
}
