/*
 * Forwards each platform thermal status change unchanged to the activity's onThermalStatus, the
 * same handler that ActivityAction case 1 calls.
 */
package apk.install;

import android.os.PowerManager;

import com.elnonor.player.MainActivity;

public final class ThermalListener implements PowerManager.OnThermalStatusChangedListener {
    public final MainActivity activity;

    public ThermalListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final void onThermalStatusChanged(int status) {
        MainActivity activity = this.activity;
        activity.onThermalStatus(status);
    }
}
