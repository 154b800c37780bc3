/*
 * Restores the kiosk on a scheduled job unless Network2 reports recovery blocked or paused. When
 * neither flag is set, it starts KioskWatchdogService and relaunches the kiosk if KioskSupport
 * finds it in the background. All work runs inside onStartJob and every path returns false,
 * telling the scheduler the job is finished with nothing left running.
 */
package com.elnonor.player;

import app.compat.NotificationApi26;

import apk.install.Network2;
import app.kiosk.support.KioskSupport;
import kotlin.Result.Failure;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class KioskRecoveryJobService extends JobService {
    // Read by BootReceiver before the recovery job is scheduled.
    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override
    public final boolean onStartJob(JobParameters jobParams) {
        try {
            Context context = getApplicationContext();
            Object blocked;
            try {
                // The result, or a Failure wrapping what was thrown, is kept in one Object so the
                // check below can treat a failure as false.
                blocked = Network2.isRecoveryBlocked(context);
            } catch (Throwable t) {
                blocked = new Failure(t);
            }
            // A failed check counts as "not blocked".
            if ((Boolean) ((blocked instanceof Failure) ? Boolean.FALSE : blocked)) {
                return false;
            }
            Object paused;
            try {
                paused = Network2.isRecoveryPaused(context);
            } catch (Throwable t) {
                paused = new Failure(t);
            }
            // Read only after blocked proved false; a failed paused read also lets recovery go on.
            if ((Boolean) ((paused instanceof Failure) ? Boolean.FALSE : paused)) {
                return false;
            }
            try {
                Intent serviceIntent = new Intent(context, KioskWatchdogService.class);
                // From API 26 a background start must use startForegroundService; a failed start
                // is ignored and the relaunch check still runs.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationApi26.startForegroundService(context, serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            } catch (Throwable t) {
            }

            // The main activity is relaunched only when isKioskInBackground finds the kiosk in the
            // background with a stale heartbeat.
            if (KioskSupport.isKioskInBackground(context)) {
                KioskSupport.relaunchKiosk(context);
            }
        } catch (Throwable th) {
        }
        return false;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule a stopped run.
        return false;
    }
}
