/*
 * Wraps notification calls that exist only from API 26 on. The player uses one high-importance
 * channel object, created once and reused, and builders are tied to it by CHANNEL_ID.
 */
package app.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * API 26 notification calls: the player's one high-importance channel, a builder on it, and
 * Context.startForegroundService.
 */
public final class NotificationApi26 {
    public static final String CHANNEL_ID = "brix-kiosk";
    /**
     * Cached channel; null until the first ensureChannel call.
     */
    public static NotificationChannel channel;

    /** Makes the channel object once. */
    public static synchronized NotificationChannel ensureChannel() {
        // The class lock makes concurrent first callers share one object. Constructing a
        // NotificationChannel does not register it with the system; that happens only when it is
        // passed to NotificationManager.
        if (channel == null) channel = new NotificationChannel(CHANNEL_ID, "Kiosk", NotificationManager.IMPORTANCE_HIGH);
        return channel;
    }

    public static NotificationChannel buildChannel() {
        return ensureChannel();
    }

    public static Notification.Builder buildBuilder(Context ctx) {
        return new Notification.Builder(ctx, CHANNEL_ID);
    }

    /**
     * Returns the started service's ComponentName, as Context.startForegroundService does.
     */
    public static ComponentName startForegroundService(Context ctx, Intent intent) {
        return ctx.startForegroundService(intent);
    }
}
