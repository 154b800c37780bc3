// Stands in for androidx.lifecycle's ProcessLifecycleOwner (lifecycle-process, served as an AAR only): the
// started and resumed activity counts, whether pause and stop were sent, and its registry. ServerRunnable
// kind 7 is its delayed pause/stop step.
package androidx.lifecycle;

public final class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final LifecycleRegistry registry = new LifecycleRegistry();
}
