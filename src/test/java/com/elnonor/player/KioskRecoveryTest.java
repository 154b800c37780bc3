/*
 * Exercises the recovery job, the watchdog service and the device admin receiver. The job must
 * start the watchdog unless a guard applies: a blocked flag in "brix_recovery", or a
 * pendingSha/pendingAt entry in "brix.apk". It must relaunch MainActivity only when the
 * kiosk-alive heartbeat is stale and overlay permission gives it a way to launch. The watchdog
 * must run in the foreground and relaunch every 30 s until it is destroyed. The admin receiver
 * must apply lock-task and uninstall policies only when the app is device owner.
 */
package com.elnonor.player;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import app.kiosk.support.KioskSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KioskRecoveryTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps queues of started activities and services, which runJob and the tests take
     * one entry at a time.
     */
    final ShadowApplication sa = shadowOf(app);

    /** Runs the job; returns whether the watchdog was started, and leaves any relaunch queued. */
    boolean runJob() {
        // A fresh service instance is built for each call and given null parameters; returning
        // false tells the scheduler that no work is still running.
        assertFalse(Robolectric.buildService(KioskRecoveryJobService.class).create().get().onStartJob(null));
        Intent svc = sa.getNextStartedService();
        return svc != null && svc.getComponent().getClassName().equals(KioskWatchdogService.class.getName());
    }

    /**
     * The null check covers an empty queue, which returns null.
     */
    static boolean isMain(Intent i) {
        return i != null && i.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    @Test
    public void recoveryJobRelaunchesKioskFromBackground() {
        // Overlay permission gives the job a way to bring the activity to the front.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(runJob());
        Intent launch = sa.getNextStartedActivity();
        assertTrue(isMain(launch));
        // The flags must be exactly NEW_TASK and CLEAR_TOP, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, launch.getFlags());
    }

    @Test
    public void recoveryJobHonoursGuardsAndRefusesWithoutPath() {
        ShadowSettings.setCanDrawOverlays(true);
        // With the blocked flag set, the job stops before the watchdog is started.
        app.getSharedPreferences("brix_recovery", 0).edit().putBoolean("blocked", true).commit();
        assertFalse(runJob());
        app.getSharedPreferences("brix_recovery", 0).edit().putBoolean("blocked", false).commit();
        // A pending install stamped with the current time also stops the job; the entry is cleared
        // afterwards so the later steps see no pending install.
        app.getSharedPreferences("brix.apk", 0).edit().putString("pendingSha", "ab").putLong("pendingAt", System.currentTimeMillis()).commit();
        assertFalse(runJob());
        app.getSharedPreferences("brix.apk", 0).edit().clear().commit();
        // Neither guarded run may have queued a relaunch.
        assertNull(sa.getNextStartedActivity());
        // a fresh heartbeat: the kiosk is in front, only the watchdog is started
        KioskSupport.writeTimestampFile(app, "kiosk-alive", SystemClock.elapsedRealtime());
        assertTrue(runJob());
        assertNull(sa.getNextStartedActivity());
        // stale heartbeat, no overlay permission, not device owner, no full-screen intent: a logged refusal
        KioskSupport.writeTimestampFile(app, "kiosk-alive", SystemClock.elapsedRealtime() - 100000);
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(runJob());
        assertNull(sa.getNextStartedActivity());
        // The refusal must not fall back to posting a notification.
        assertTrue(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // Index 0 assumes this is the first line logged under the tag during this test.
        assertTrue(ShadowLog.getLogsForTag("BrixRelaunch").get(0).msg.startsWith("no relaunch path"));
    }

    @Test
    public void watchdogServiceRunsInForegroundAndRelaunchesEvery30s() {
        ShadowSettings.setCanDrawOverlays(true);
        // Started with flags 0 and start id 1; 1003 is the id of the foreground notification the
        // service must post.
        ServiceController<KioskWatchdogService> c = Robolectric.buildService(KioskWatchdogService.class).create().startCommand(0, 1);
        assertEquals(1003, shadowOf(c.get()).getLastForegroundNotificationId());
        assertNull(sa.getNextStartedActivity());
        // Each 30 s step of the main looper must produce one relaunch, so the timer keeps posting
        // itself again.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertTrue(isMain(sa.getNextStartedActivity()));
        }
        c.destroy();
        // After destroy, another 60 s of looper time must queue nothing, so destroying the service
        // stops the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(sa.getNextStartedActivity());
    }

    @Test
    public void deviceAdminAppliesPoliciesOnlyAsOwner() {
        ComponentName admin = new ComponentName(app, BrixDeviceAdmin.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // While the app is not device owner, enabling must not log that policies were applied.
        new BrixDeviceAdmin().onEnabled(app, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertTrue(ShadowLog.getLogsForTag("BrixDeviceAdmin").stream().noneMatch(l -> l.msg.contains("policies applied")));
        shadowOf(dpm).setDeviceOwner(admin);
        new BrixDeviceAdmin().onEnabled(app, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        // As owner, lock task is limited to this package, uninstall is blocked, permissions are
        // auto-granted and all lock-task features are off.
        assertArrayEquals(new String[] {app.getPackageName()}, dpm.getLockTaskPackages(admin));
        assertTrue(dpm.isUninstallBlocked(admin, app.getPackageName()));
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT, dpm.getPermissionPolicy(admin));
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, dpm.getLockTaskFeatures(admin));
        new BrixDeviceAdmin().onDisabled(app, new Intent());
        // Disabling must be logged as a warning whose message contains "disabled".
        assertTrue(ShadowLog.getLogsForTag("BrixDeviceAdmin").stream().anyMatch(l -> l.type == android.util.Log.WARN && l.msg.contains("disabled")));
    }
}
