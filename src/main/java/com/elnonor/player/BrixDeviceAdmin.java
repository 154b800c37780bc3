/*
 * Handles device-admin enable and disable: enabling logs and applies kiosk policies through
 * KioskSupport, while disabling only logs a warning.
 */
package com.elnonor.player;

import app.kiosk.support.KioskSupport;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class BrixDeviceAdmin extends DeviceAdminReceiver {
    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override
    public final void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        Log.i("BrixDeviceAdmin", "device-admin enabled");
        KioskSupport.applyKioskPolicies(context);
    }

    @Override
    public final void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        // No policy is undone here; only the log line records the change.
        Log.w("BrixDeviceAdmin", "device-admin disabled —" + " kiosk pinning will fall back to immersive only");
    }
}
