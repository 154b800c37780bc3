/*
 * Checks under Robolectric how the boot receiver counts reboots and relaunches the kiosk. Every
 * broadcast that `deliver` sends must start MainActivity and the watchdog service, while the
 * reboot counter in the "brix_boot" preferences rises only once per OS boot. Two ways of spotting
 * the same boot are tested: the global boot_count setting, and, when that setting is absent, the
 * boot wall-clock time stored as counted_boot_at and compared within a tolerance. A
 * package-replaced broadcast must rewrite the installed record without touching the counter, and
 * an unknown or null intent must start nothing.
 */
package com.elnonor.player;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import apk.install.InstalledRecord;
import apk.install.Network2;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences boot = app.getSharedPreferences("brix_boot", 0);

    /**
     * Sends one broadcast and checks the relaunch in a fixed order: the next queued activity must
     * be MainActivity and the next queued service the watchdog, so each call uses up exactly those
     * two queue entries. Returns the stored reboot counter, which is 0 when it was never written.
     */
    int deliver(String action) {
        new BootReceiver().onReceive(app, new Intent(action));
        ShadowApplication sa = shadowOf(app);
        Intent launched = sa.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(KioskWatchdogService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        return boot.getInt("reboot_count", 0);
    }

    @Test
    public void bootIsCountedOnceAndRelaunches() throws Exception {
        // The OS boot counter is set before the first delivery so the receiver can tell boots
        // apart; the receiver's own counter still starts at 1, not at this value.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 3);
        assertEquals(1, deliver(Intent.ACTION_BOOT_COMPLETED));
        // The boot report in the files dir must carry the same count under identity.rebootCount.
        assertEquals(1, new JSONObject(read("boot-report.json")).getJSONObject("identity").getInt("rebootCount"));
        assertTrue(Network2.readLines(Network2.logFile(app)).toString().contains("reboot counted"));
        // The receiver is expected to schedule a periodic recovery job with id 4711 that repeats
        // every 900000 ms, fifteen minutes.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(4711);
        assertEquals(KioskRecoveryJobService.class.getName(), job.getService().getClassName());
        assertEquals(900000L, job.getIntervalMillis());
        // the same OS boot delivered again (QUICKBOOT) is not counted again
        assertEquals(1, deliver("android.intent.action.QUICKBOOT_POWERON"));
        // Moving boot_count from 3 to 4 marks a new OS boot, so the counter goes from 1 to 2.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 4);
        assertEquals(2, deliver(Intent.ACTION_BOOT_COMPLETED));
        // a broadcast arriving more than 15 min after boot is not counted, but still relaunches
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        // boot_count is bumped to 5 here, so only the late arrival can explain why the count stays
        // at 2.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 5);
        assertEquals(2, deliver(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void withoutOsCounterSmallDriftIsTheSameBoot() {
        // With no boot_count setting at all, the first boot is still counted.
        assertEquals(1, deliver(Intent.ACTION_BOOT_COMPLETED));
        // Boot time derived as wall clock minus elapsed realtime, the same kind of value the
        // receiver stores.
        long bootAt = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // A stored time 3 s after the real boot time is treated as the same boot, so the count
        // stays at 1.
        boot.edit().putLong("counted_boot_at", bootAt + 3000).commit();
        assertEquals(1, deliver(Intent.ACTION_BOOT_COMPLETED));
        // A stored time 10 s before is treated as another boot: the count becomes 2 and
        // counted_boot_at is replaced by the current boot time, checked to within 1000 ms. The
        // tolerance therefore lies between 3 s and 10 s.
        boot.edit().putLong("counted_boot_at", bootAt - 10000).commit();
        assertEquals(2, deliver(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(bootAt, boot.getLong("counted_boot_at", 0), 1000);
    }

    @Test
    public void packageUpdateStoresVersionWithoutCountingBoot() throws Exception {
        // Seeds a record with version "0.9" and offered "1.1". After the replacement the version
        // must read "1.0" while the offered version is kept.
        Network2.writeInstalledRecord(app, new InstalledRecord("0.9", 5L, true, "1.1"));
        // Marker file for the store update window; handling the package replacement must delete
        // it.
        File standdown = new File(app.getFilesDir(), "store-update-window-standdown");
        assertTrue(standdown.createNewFile());
        long before = System.currentTimeMillis();
        // Returns 0 because this broadcast never writes the boot counter.
        assertEquals(0, deliver(Intent.ACTION_MY_PACKAGE_REPLACED));
        InstalledRecord rec = Network2.readInstalledRecord(app);
        assertEquals("1.0", rec.version);
        assertEquals("1.1", rec.offeredVersion);
        assertTrue(rec.installedAt >= before);
        // staged before the launch: logged once and marked resolved
        assertTrue(rec.resolved);
        assertTrue(Network2.readLines(Network2.logFile(app)).toString().contains("installed version 1.0 (offered 1.1)"));
        assertFalse(standdown.exists());
        // An unrelated action and a null intent must both be ignored without throwing, and neither
        // may queue a launch.
        new BootReceiver().onReceive(app, new Intent("android.intent.action.OTHER"));
        new BootReceiver().onReceive(app, null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Reads a file from the app's files dir, decoded with the platform default charset.
     */
    String read(String name) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
    }
}
