/*
 * Runnable that performs one deferred action on an activity: requesting an orientation, forwarding
 * a thermal status, or applying a brightness. The choice is made each time run is called.
 */
package apk.install;

import android.app.Activity;

import com.elnonor.player.BrixBridge;
import com.elnonor.player.MainActivity;

/**
 * action selects the meaning of value: 0 is a requested orientation, 1 a thermal status, anything
 * else a brightness for applyBrightness.
 */
public final class ActivityAction implements Runnable {
    public final int action;
    public final Activity activity;
    public final int value;

    public ActivityAction(Activity activity, int value, int action) {
        this.action = action;
        this.activity = activity;
        this.value = value;
    }

    /**
     * Cases 0 and 1 cast the activity to MainActivity. Case 0 swallows any failure, including a
     * failed cast or a rejected orientation. Case 1 has no catch, so a failed cast throws out of
     * run.
     */
    public final void run() {
        switch (action) {
            case 0: {
                Activity activity = this.activity;
                int orientation = this.value;
                try {
                    ((MainActivity) activity).setRequestedOrientation(orientation);
                } catch (Throwable th) {
                }
                break;
            }
            case 1: {
                Activity activity2 = this.activity;
                ((MainActivity) activity2).onThermalStatus(this.value);
                break;
            }
            default:
                BrixBridge.applyBrightness(this.activity, this.value);
                break;
        }
    }
}
