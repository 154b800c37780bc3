/*
 * Callback for evaluated script results that ignores the value. It records the arrival time, as
 * SystemClock.elapsedRealtime, in the activity's lastActiveTime, so any returned result counts as
 * activity.
 */
package apk.install;

import android.os.SystemClock;
import android.webkit.ValueCallback;

import com.elnonor.player.MainActivity;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public ScriptResultCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String obj) {
        String str = (String) obj;
        long jElapsedRealtime = SystemClock.elapsedRealtime();
        this.activity.lastActiveTime = jElapsedRealtime;
    }
}
