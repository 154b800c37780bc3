package app.compat;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

/** The API 28 lock-task step of the kiosk policies: no system UI features in lock task. */
public final class DevicePolicyApi28 {
    public static void applyApi28Policy(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
    }
}
