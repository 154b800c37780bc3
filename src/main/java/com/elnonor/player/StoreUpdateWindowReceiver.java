/*
 * Reads the stored update-window policy from "brix_update_window". When a policy exists but its
 * window flag is off, it records in "brix_update_check" that the window was skipped. No policy is
 * built unless the "window" key is present, and a read failure leaves it null, so nothing is
 * written in either case.
 */
package com.elnonor.player;

import apk.install.SchedulePolicy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.ranges.RangesKt;

public final class StoreUpdateWindowReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        SchedulePolicy policy;
        policy = null;

        try {
            Context ctx = appContext.getApplicationContext();
            SharedPreferences sp = ctx.getSharedPreferences("brix_update_window", 0);
            if (sp.contains("window")) {
                // Stored values are clamped: hourLocal 27 becomes 23, windowMinutes 0 becomes 1
                // and 45 becomes 30, and a negative forceAfterDays becomes 0.
                policy = new SchedulePolicy(
                    sp.getBoolean("window", false),
                    RangesKt.coerceIn(sp.getInt("hourLocal", 3), 0, 23),
                    Math.max(sp.getInt("forceAfterDays", 3), 0),
                    RangesKt.coerceIn(sp.getInt("windowMinutes", 5), 1, 30),
                    sp.getBoolean("force", false)
                );
            }
        } catch (Throwable th) {
        }

        SchedulePolicy window = policy;
        if (window == null || !window.window) {
            try {
                if (window != null) {
                    appContext.getSharedPreferences("brix_update_check", 0)
                        .edit()
                        .putLong("windowAt", System.currentTimeMillis())
                        .putString("windowResult", "skipped-disabled")
                        .apply();
                }
            } catch (Throwable th2) {
            }
        }
    }
}
