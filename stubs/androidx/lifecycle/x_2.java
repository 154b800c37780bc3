// Stands in for androidx.lifecycle's ProcessLifecycleOwner: a started and b_2 resumed activity counts,
// c pause sent, d stop sent, f its registry. ServerRunnable kind 7 is its delayed pause/stop step.
package androidx.lifecycle;

public final class x_2 {
    public int a;
    public int b_2;
    public boolean c = true;
    public boolean d = true;
    public final r_2 f = new r_2();
}
