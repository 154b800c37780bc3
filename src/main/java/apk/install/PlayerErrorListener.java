/*
 * Reports MediaPlayer errors to the owning VideoPlane under its tag, with the what and extra codes
 * in the message.
 */
package apk.install;

import android.media.MediaPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoPlane owner;
    public final String tag;

    public PlayerErrorListener(VideoPlane owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.owner.reportError(this.tag, "decoder error what=" + what + " extra=" + extra);
        // Returning true marks the error handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
