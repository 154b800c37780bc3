package apk.install;

import android.content.Context;

import org.json.JSONObject;

/**
 * Device events as lines in Network2's log. shared writes them; installSucceeded is the success
 * value SystemReceiver compares a PackageInstaller result with.
 */
public final class PlayerEvents {
    public static final PlayerEvents shared = new PlayerEvents();
    public static final PlayerEvents installSucceeded = new PlayerEvents();

    public final void logState(Context ctx, String name, JSONObject data) {
        record(ctx, "state", name, data, System.currentTimeMillis(), "info");
    }

    public final void logEvent(Context ctx, String message, JSONObject data) {
        record(ctx, "event", message, data, System.currentTimeMillis(), "info");
    }

    public final void record(Context ctx, String tag, String message, JSONObject data, long at, String level) {
        Network2.appendLog(ctx, level, tag, message, data, at);
    }

    /** The defaults bridge: mask bit 16 leaves the time at now. */
    public static void record(PlayerEvents events, Context ctx, String tag, String message, JSONObject data, Object at, String level, int mask) {
        long time = (mask & 16) != 0 || !(at instanceof Number) ? System.currentTimeMillis() : ((Number) at).longValue();
        events.record(ctx, tag, message, data, time, level);
    }
}
