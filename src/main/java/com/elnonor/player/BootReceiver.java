/*
 * Restarts the kiosk stack after boot and self-update broadcasts. A package-replaced broadcast
 * records the newly installed version through Network2, deletes a stand-down marker file and
 * relaunches at once. Boot broadcasts first check the "brix_boot" preferences to see whether this
 * boot was already counted, so repeated boot broadcasts for one boot add a single reboot. A
 * counted boot raises reboot_count and reports it to Network2.rebootTracker. Both paths end in
 * relaunchMainActivity, which starts the watchdog, schedules the recovery job and stages the
 * install log before opening MainActivity.
 */
package com.elnonor.player;

import apk.install.InstalledRecord;
import apk.install.Network2;
import app.kiosk.support.KioskSupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;

public final class BootReceiver extends BroadcastReceiver {
    /**
     * Exceptions from startActivity are swallowed, so a failed launch does not crash the receiver.
     */
    public static void relaunchMainActivity(Context context) {
        KioskSupport.startWatchdog(context);
        KioskSupport.scheduleRecoveryJob(context);
        Network2.stageLogInstallResult(context);
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver context has no activity task
            // to start into.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }
        if (action == null) return;
        // Each case confirms the exact action with equals, so another string with the same hash
        // returns without effect; the two boot actions break out to the counting code below.
        switch (action.hashCode()) {
            case -1787487905:
                if (action.equals("android.intent.action.QUICKBOOT_POWERON")) break;
                return;
            case 798292259:
                if (action.equals("android.intent.action.BOOT_COMPLETED")) break;
                return;
            case 1737074039:
                if (!action.equals("android.intent.action.MY_PACKAGE_REPLACED")) return;
                try {
                    long nowMs = System.currentTimeMillis();
                    InstalledRecord prior = Network2.readInstalledRecord(context);
                    String installed;
                    try {
                        String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                        // A null versionName, or any failure reading package info, records "0".
                        installed = versionName != null ? versionName : "0";
                    } catch (Throwable th) {
                        installed = "0";
                    }
                    // The offered version is carried forward from the prior record, or "" when
                    // there is no prior record or it holds none.
                    InstalledRecord installedRecord = new InstalledRecord(installed, nowMs, false, prior != null && prior.offeredVersion != null ? prior.offeredVersion : "");
                    Network2.writeInstalledRecord(context, installedRecord);
                } catch (Throwable th) {
                }
                try {
                    // The result of delete is ignored, so an absent file is not an error.
                    new File(context.getApplicationContext().getFilesDir(), "store-update-window-standdown").delete();
                } catch (Throwable th) {
                }
                relaunchMainActivity(context);
                return;
            default:
                return;
        }
        // A boot is counted once: by the OS boot counter when available, otherwise by the derived boot time.
        boolean rebootCounted;
        try {
            long sinceBootMs = SystemClock.elapsedRealtime();
            // Wall-clock boot time is derived here, e.g. now 1,000,000 ms minus 300,000 ms since
            // boot gives 700,000.
            long bootWallMs = System.currentTimeMillis() - sinceBootMs;
            int osBootCount;
            try {
                // Below API 24, or on failure, the counter is 0, which selects the boot-time
                // fallback below.
                if (Build.VERSION.SDK_INT >= 24) {
                    osBootCount = Settings.Global.getInt(context.getContentResolver(), "boot_count", 0);
                } else {
                    osBootCount = 0;
                }
            } catch (Throwable th) {
                osBootCount = 0;
            }
            SharedPreferences prefs = context.getSharedPreferences("brix_boot", 0);
            int lastOsBoot = prefs.getInt("os_boot_count", 0);
            long lastCountedBootAt = prefs.getLong("counted_boot_at", 0L);
            // Only a broadcast within 15 minutes (900,000 ms) of boot can count; later deliveries
            // never do.
            boolean sinceBoot = (sinceBootMs >= 0 && sinceBootMs <= 15 * 60 * 1000);
            boolean newBoot;
            if (osBootCount > 0) {
                newBoot = sinceBoot && osBootCount != lastOsBoot;
            } else {
                // Without an OS counter, the boot is new when no time is stored or the derived
                // time moved by over 5 seconds; stored 700,000 and now 702,000 differ by 2,000 and
                // count as the same boot.
                newBoot = sinceBoot && (lastCountedBootAt == 0L || Math.abs(bootWallMs - lastCountedBootAt) > 5000);
            }
            if (newBoot) {
                // Storing both values makes later broadcasts for this boot fail the checks above.
                prefs.edit().putInt("os_boot_count", osBootCount).putLong("counted_boot_at", bootWallMs).apply();
                rebootCounted = true;
            } else {
                rebootCounted = false;
            }
        } catch (Throwable th) {
            // If the check itself throws, the boot is counted anyway.
            rebootCounted = true;
        }
        // Stays 0 if the increment fails, and that 0 is still reported to rebootTracker.
        int rebootCount = 0;
        if (rebootCounted) {
            try {
                SharedPreferences prefs = context.getSharedPreferences("brix_boot", 0);
                int count = prefs.getInt("reboot_count", 0);
                rebootCount = count + 1;
                prefs.edit().putInt("reboot_count", rebootCount).apply();
            } catch (Throwable th) {
            }
            try {
                Network2.rebootTracker.recordReboot(context, rebootCount);
            } catch (Throwable th) {
            }
        }
        relaunchMainActivity(context);
    }
}
