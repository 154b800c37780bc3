package apk.install;

import android.media.MediaPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoPlane owner;
    public final String tag;

    public PlayerErrorListener(VideoPlane mediaPlayerHolder, String str) {
        this.owner = mediaPlayerHolder;
        this.tag = str;
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not go on to call the completion
     * listener.
     */
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        VideoPlane mediaPlayerHolder = this.owner;
        String str = this.tag;
        mediaPlayerHolder.reportError(str, "decoder error what=" + i + " extra=" + i2);
        return true;
    }
}
