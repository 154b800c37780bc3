/*
 * Static pass-throughs to platform calls. Both exit-reason queries use pid 0, meaning every
 * process of the package; maxNum 12 caps the list at the twelve most recent records, while 0
 * returns all of them.
 */
package apk.install;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.util.List;

public abstract class DeviceApi {
    public static List recentExitReasons(ActivityManager activityManager, String packageName) {
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 12);
    }

    public static void enableAutoTime(DevicePolicyManager devicePolicyManager, ComponentName componentName) {
        devicePolicyManager.setAutoTimeEnabled(componentName, true);
    }

    public static List allExitReasons(ActivityManager activityManager, String packageName) {
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
