/*
 * Forwards a MediaPlayer completion to its VideoPlane as an "ended" event under the tag it was
 * built with.
 */
package apk.install;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoPlane owner;
    public final String tag;

    public PlayerCompletionListener(VideoPlane owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        this.owner.sendEvent(this.tag, "ended", null);
    }
}
