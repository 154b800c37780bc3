package app.ops;

import android.app.AppOpsManager;

/** The API 29 form of the screen-capture app-op check. */
public final class AppOpsApi29 {
    public static int checkProjectMedia(AppOpsManager appOps, int uid, String pkg) {
        return appOps.unsafeCheckOpNoThrow("android:project_media", uid, pkg);
    }
}
