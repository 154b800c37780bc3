/*
 * Starts a screen-capture foreground service and signals through state shared in Network2.
 * onStartCommand enters the foreground, sets captureReady and releases startLatch if one is set.
 * onDestroy clears the flag and the projection.
 */
package com.elnonor.player;

import apk.install.Network2;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

/**
 * The mediaProjection foreground service a full-screen capture needs from API 29. Once in the
 * foreground it marks Network2.state ready and releases the waiting capture.
 */
public final class MediaProjectionCaptureService extends Service {
    public static final Object lock = Network2.projectionLock;
    /**
     * Volatile so the service thread sees the latch set by the waiting side; null means nobody
     * waits.
     */
    public static volatile CountDownLatch startLatch;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        android.app.Notification n = KioskWatchdogService.ongoingNotification(this, "Screen capture");
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the mediaProjection foreground type is passed.
            startForeground(1004, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1004, n);
        }
        Network2.state.captureReady = true;
        // Copied to a local so the null check and countDown use the same latch.
        CountDownLatch latch = startLatch;
        if (latch != null) latch.countDown();
        // The system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Cleared before the projection is released, so readers stop treating capture as ready.
        Network2.state.captureReady = false;
        Network2.clearProjection();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
