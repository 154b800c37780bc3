/*
 * Shows video in a native SurfaceView placed over the activity, positioned and rotated from JSON
 * options, and reports state through a JSON callback. startPlane checks the id and url, then hands
 * them with the options to a task run on the UI thread. play releases any earlier player, places
 * and reveals the lazily created surface, then prepares a new MediaPlayer asynchronously. One
 * player and one view are held at a time. release clears the player and the flags but keeps the
 * view.
 */
package apk.install;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import org.json.JSONObject;

public final class VideoPlane {
    public final Activity activity;
    /**
     * Receives every event object built by sendEvent.
     */
    public final kotlin.jvm.functions.Function1 bridge;
    /**
     * Supplies the target rotation in degrees when the options carry no rotation key.
     */
    public final kotlin.jvm.functions.Function0 rotationProvider;

    public MediaPlayer mediaPlayer;
    public SurfaceView planeView;
    public String currentId;
    public boolean startOnPrepared;
    public boolean playing;

    public VideoPlane(Activity activity, BridgeActionHandler bridge, ActivityCallable rotationProvider) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.bridge = bridge;
        this.rotationProvider = rotationProvider;
    }

    public final void sendEvent(String id, String state, String error) {
        try {
            // A null error is sent as JSON null rather than an absent key. Any failure while
            // building or delivering the event is dropped.
            this.bridge.invoke(new JSONObject().put("id", (Object) id).put("state", (Object) state).put("error", error == null ? JSONObject.NULL : error));
        } catch (Throwable th) {
        }
    }

    public final void reportError(String id, String msg) {
        Log.w("BrixVideoPlane", "plane " + id + " failed: " + msg);
        sendEvent(id, "error", msg);
    }

    public final boolean startPlane(JSONObject opts) {
        // Both id and url are trimmed, so whitespace-only values count as empty and nothing is
        // posted.
        String id = kotlin.text.StringsKt.trim(opts.optString("id", "")).toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
        String url = kotlin.text.StringsKt.trim(opts.optString("url", "")).toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(url, "optString(...)");
        if (id.length() == 0 || url.length() == 0) {
            return false;
        }
        this.activity.runOnUiThread(new TaskRunnable(this, id, url, opts, 3));
        return true;
    }

    public final void release() {
        // The field is cleared before teardown, so nothing later reaches the old player. Each step
        // has its own catch, so one failing call does not skip the rest.
        MediaPlayer mediaPlayer = this.mediaPlayer;
        this.mediaPlayer = null;
        this.playing = false;
        this.startOnPrepared = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setOnPreparedListener(null);
            } catch (Throwable th) {
            }
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setOnErrorListener(null);
            } catch (Throwable th2) {
            }
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setOnCompletionListener(null);
            } catch (Throwable th3) {
            }
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (Throwable th4) {
            }
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Throwable th5) {
            }
        }
    }

    public final void play(String id, String url, JSONObject opts) throws IOException {
        // Releasing first means a second play replaces the running player instead of adding
        // another one.
        release();
        this.currentId = id;
        this.playing = false;
        this.startOnPrepared = true;
        SurfaceView surfaceView = ensureSurfaceView();
        Activity activity = this.activity;
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        Object displayRotation;
        try {
            displayRotation = Integer.valueOf(activity.getWindowManager().getDefaultDisplay().getRotation());
        } catch (Throwable th) {
            displayRotation = new kotlin.Result.Failure(th);
        }
        Integer fallbackRotation = 0;
        // A failed display lookup counts as rotation 0. The quarter-turn count is multiplied by 90
        // below.
        int displayQuarterTurns = ((Number) (displayRotation instanceof kotlin.Result.Failure ? fallbackRotation : displayRotation)).intValue();
        // An explicit rotation option wins over rotationProvider, even when it is 0.
        int targetRotation = opts.has("rotation") ? opts.optInt("rotation", 0) : ((Number) this.rotationProvider.invoke()).intValue();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int x = opts.optInt("x", 0);
        int y = opts.optInt("y", 0);
        int width = opts.optInt("w", displayMetrics.widthPixels);
        int height = opts.optInt("h", displayMetrics.heightPixels);
        // Plane rotation relative to the current display rotation, normalized to [0, 360)
        int rotation = (((targetRotation % 360 + 360) % 360 - displayQuarterTurns * 90) % 360 + 360) % 360;
        // Example: target 90 on a display at quarter turn 1 gives 0. Target -90 on an unrotated
        // display gives 270, so the frame is swapped.
        boolean swapped = rotation == 90 || rotation == 270;
        double halfWidth = width / 2.0;
        // Offsets are measured from the centre of the frame as seen before rotation. That frame's
        // width and height swap at 90 and 270.
        double centerX = x + halfWidth - (swapped ? screenHeight : screenWidth) / 2.0;
        double halfHeight = height / 2.0;
        double centerY = y + halfHeight - (swapped ? screenWidth : screenHeight) / 2.0;
        // Rotate the requested center offset into display coordinates
        kotlin.Pair offset = rotation != 90 ? rotation != 180 ? rotation != 270 ? new kotlin.Pair(Double.valueOf(centerX), Double.valueOf(centerY)) : new kotlin.Pair(Double.valueOf(centerY), Double.valueOf(-centerX)) : new kotlin.Pair(Double.valueOf(-centerX), Double.valueOf(-centerY)) : new kotlin.Pair(Double.valueOf(-centerY), Double.valueOf(centerX));
        double offsetX = ((Number) offset.getFirst()).doubleValue();
        double offsetY = ((Number) offset.getSecond()).doubleValue();
        // Example: a 1920x1080 screen, rotation 90, x=0, y=0, w=1080, h=1920 gives offsets 0,0.
        // The result is left 420 and top -420, a centred view that covers the screen once rotated.
        int left = (int) Math.round(screenWidth / 2.0 + offsetX - halfWidth);
        int top = (int) Math.round(screenHeight / 2.0 + offsetY - halfHeight);
        // Sizes below 1 become 1, but the margins above still use the requested sizes.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width < 1 ? 1 : width, height >= 1 ? height : 1);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        surfaceView.setLayoutParams(layoutParams);
        surfaceView.setRotation(rotation);
        StringBuilder message = new StringBuilder("plane placed ");
        message.append(left);
        message.append(",");
        message.append(top);
        message.append(" ");
        message.append(width);
        message.append("x");
        message.append(height);
        message.append(" rot=");
        message.append(rotation);
        message.append(" (target=");
        message.append(targetRotation);
        message.append(" display=");
        message.append(displayQuarterTurns);
        message.append(")");
        Log.i("BrixVideoPlane", message.toString());
        // 0 is View.VISIBLE. The view stays hidden from its creation until its first placement.
        surfaceView.setVisibility(0);
        MediaPlayer mediaPlayer = new MediaPlayer();
        this.mediaPlayer = mediaPlayer;
        // Listeners are attached before setDataSource and prepareAsync, so the player's
        // preparation callbacks have somewhere to go.
        mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this, opts, id));
        mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this, id));
        mediaPlayer.setOnErrorListener(new PlayerErrorListener(this, id));
        try {
            // If the surface does not exist yet, the player starts without a display. A failure
            // here is ignored so preparation still proceeds.
            if (surfaceView.getHolder().getSurface() != null) {
                mediaPlayer.setDisplay(surfaceView.getHolder());
            }
        } catch (Throwable unused) {
        }
        // An IOException here leaves play with the new player stored but unprepared.
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepareAsync();
    }

    public final SurfaceView ensureSurfaceView() {
        // Creates the view once and caches it in planeView, and later calls reuse it. Nothing here
        // adds it to a layout. It starts hidden with 8, which is View.GONE.
        SurfaceView surfaceView = this.planeView;
        if (surfaceView != null) {
            return surfaceView;
        }
        SurfaceView surfaceView2 = new SurfaceView(this.activity);
        surfaceView2.setTag("brix-video-plane");
        surfaceView2.getHolder().addCallback(new PlayerSurfaceCallback(this));
        surfaceView2.setVisibility(8);
        this.planeView = surfaceView2;
        return surfaceView2;
    }
}
