package apk.install;

import android.app.Activity;

import kotlin.jvm.functions.Function1;

/**
 * One queued offscreen page capture. callback receives the drawn Bitmap, or null when the capture
 * failed.
 */
public final class PendingRequest {
    public final Activity activity;
    public final String url;
    public final int width;
    public final int height;
    public final int timeout;
    public final Function1 callback;

    public PendingRequest(Activity activity, String url, int width, int height, int timeout, Function1 callback) {
        this.activity = activity;
        this.url = url;
        this.width = width;
        this.height = height;
        this.timeout = timeout;
        this.callback = callback;
    }
}
