package com.elnonor.player;

import app.compat.NotificationApi26;
import app.kiosk.support.KioskSupport;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground watchdog: every 30 s, relaunches the kiosk when it is in the background.
 */
public final class KioskWatchdogService extends Service implements Runnable {
    // Read by BootReceiver before the watchdog is started.
    public static final int NONE = 0;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground within a few seconds, so it comes first.
        android.app.Notification n = ongoingNotification(this, "Kiosk watchdog");
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1003, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1003, n);
        }
        handler.removeCallbacks(this);
        handler.postDelayed(this, 30000L);
        return START_STICKY;
    }

    /** The ongoing notification of the player's foreground services, on the player's channel. */
    static android.app.Notification ongoingNotification(Service service, String text) {
        if (Build.VERSION.SDK_INT >= 26) ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(NotificationApi26.buildChannel());
        return (Build.VERSION.SDK_INT >= 26 ? NotificationApi26.buildBuilder(service) : new android.app.Notification.Builder(service)).setContentTitle("Brix signage").setContentText(text)
                .setSmallIcon(android.R.drawable.presence_video_online).setOngoing(true).setOnlyAlertOnce(true).build();
    }

    @Override
    public final void run() {
        try {
            if (KioskSupport.isKioskInBackground(this)) KioskSupport.relaunchKiosk(this);
        } catch (Throwable t) {
        }
        handler.postDelayed(this, 30000L);
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
