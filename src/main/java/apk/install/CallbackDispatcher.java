package apk.install;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Takes one full-screen shot at a time on the "brix-fullshot" thread. Callbacks that arrive while
 * a shot runs wait for the next one; every callback of a batch gets that batch's ShotFrame (or
 * null).
 */
public final class CallbackDispatcher {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new BrixThreadFactory(3));
    public final Function0 task;
    public final Object lock = new Object();
    public ArrayList callbacks;
    public ArrayList queuedCallbacks;

    public CallbackDispatcher(Function0 task) {
        this.task = task;
    }

    public final void request(Function1 callback) {
        synchronized (lock) {
            if (callbacks == null) {
                callbacks = new ArrayList();
                callbacks.add(callback);
                flush();
            } else {
                if (queuedCallbacks == null) {
                    queuedCallbacks = new ArrayList();
                }
                queuedCallbacks.add(callback);
            }
        }
    }

    public final void flush() {
        executor.execute(new ServerRunnable(5, this));
    }
}
