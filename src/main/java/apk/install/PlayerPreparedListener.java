package apk.install;

import android.media.MediaPlayer;

import org.json.JSONObject;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoPlane owner;
    public final JSONObject options;
    public final String tag;

    public PlayerPreparedListener(VideoPlane owner, JSONObject options, String tag) {
        this.owner = owner;
        this.options = options;
        this.tag = tag;
    }

    /**
     * Marks the holder playing and applies "loop" and "muted" (both default false) before sending
     * "ready". Playback starts only if startOnPrepared was set, and clearing it makes that a one-time
     * start. "playing" is sent even if start throws.
     */
    @Override
    public final void onPrepared(MediaPlayer mp) {
        JSONObject options = this.options;
        VideoPlane plane = this.owner;
        plane.playing = true;
        try {
            mp.setLooping(options.optBoolean("loop", false));
        } catch (Throwable t) {
        }
        if (options.optBoolean("muted", false)) {
            try {
                mp.setVolume(0.0f, 0.0f);
            } catch (Throwable t) {
            }
        }
        String str = this.tag;
        plane.sendEvent(str, "ready", null);
        if (plane.startOnPrepared) {
            plane.startOnPrepared = false;
            try {
                mp.start();
            } catch (Throwable th) {
            }
            plane.sendEvent(str, "playing", null);
        }
    }
}
