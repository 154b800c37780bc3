/*
 * Two static helpers: look up the pending scheduler job with a fixed id, and delete a named
 * SharedPreferences file.
 */
package apk.install;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

public abstract class SystemUtils {
    public static JobInfo findPendingJob(JobScheduler jobScheduler) {
        return jobScheduler.getPendingJob(4711);
    }

    public static void deletePrefs(Context context, String name) {
        context.deleteSharedPreferences(name);
    }
}
