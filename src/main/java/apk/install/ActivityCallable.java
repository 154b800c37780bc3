/*
 * Runs one of several actions against a MainActivity, chosen by a fixed mode number. Depending on
 * the mode, it returns Unit after posting UI work, a Boolean from a probe, a newly built overlay
 * or panel, the view rotation, or a screen capture. Any throwable raised inside invoke is rethrown
 * unchanged through sneakyThrow. As a result, checked exceptions such as the InterruptedException
 * from the queue poll escape without being wrapped.
 */
package apk.install;

import android.os.SystemClock;

import com.elnonor.player.MainActivity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.kiosk.support.KioskSupport;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import tasks.TaskRunnable;

public final class ActivityCallable implements Function0 {
    /**
     * Selects the branch taken by invoke. Any value without its own case, including 7, falls to
     * the default branch, which posts ActivityTask mode 7.
     */
    public final int mode;
    public final MainActivity activity;

    public ActivityCallable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        try {
            boolean result = false;
            switch (this.mode) {
                case 0: {
                    MainActivity activity = this.activity;
                    activity.runOnUiThread(new ActivityTask(activity, 2));
                    return Unit.INSTANCE;
                }
                case 1: {
                    MainActivity activity = this.activity;
                    // The field and the file each get their own clock read, so the two
                    // elapsed-realtime values can differ slightly.
                    activity.renderedAt = SystemClock.elapsedRealtime();
                    KioskSupport.writeTimestampFile(activity, "kiosk-rendered", SystemClock.elapsedRealtime());
                    return Unit.INSTANCE;
                }
                case 2: {
                    MainActivity activity = this.activity;
                    // Without a WebView, nothing is posted and false is returned straight away.
                    if (activity.webView != null) {
                        // Ask the UI thread and wait up to 3 seconds for its answer
                        ArrayBlockingQueue queue = new ArrayBlockingQueue<>(1);
                        activity.runOnUiThread(new TaskRunnable(4, activity, queue));
                        // poll returns null on timeout, which leaves result false. The queue has
                        // capacity 1 because a single answer is expected from the UI task.
                        Boolean answer = (Boolean) queue.poll(3000L, TimeUnit.MILLISECONDS);
                        if (answer != null) {
                            result = answer;
                        }
                    }
                    return result;
                }
                case 3: {
                    MainActivity activity = this.activity;
                    // True only when the video plane is enabled and exists. Otherwise a task is posted and
                    // false is returned at once, and nothing is posted for a finishing or
                    // destroyed activity.
                    if (activity.videoPlaneEnabled && activity.videoPlane != null) {
                        result = true;
                    } else if (!activity.isFinishing() && !activity.isDestroyed()) {
                        ActivityTask task = new ActivityTask(activity, 3);
                        activity.mainHandler.post(task);
                    }
                    return result;
                }
                case 4: {
                    MainActivity activity = this.activity;
                    return new ConsentOverlay(activity);
                }
                case 5: {
                    MainActivity activity = this.activity;
                    return new DiagnosticsPanel(activity);
                }
                case 6:
                    // The rotation is boxed, because invoke returns Object.
                    return this.activity.viewRotationDeg;
                case 8:
                    return KioskSupport.getScreenCapture(this.activity.getApplicationContext());
                default: {
                    MainActivity activity = this.activity;
                    activity.runOnUiThread(new ActivityTask(activity, 7));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to an inferred type parameter makes the compiler treat any Throwable as
     * unchecked. The RuntimeException return type only lets callers write throw sneakyThrow(...);
     * the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
