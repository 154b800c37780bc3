package apk.install;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

/**
 * Binds the player's display to the surface while the surface exists and unbinds it on destroy, so
 * the player lets go of a surface that is going away. Size changes need nothing, no player means
 * no action, and errors are ignored.
 */
public final class PlayerSurfaceCallback implements SurfaceHolder.Callback {
    public final VideoPlane owner;

    public PlayerSurfaceCallback(VideoPlane mediaPlayerHolder) {
        this.owner = mediaPlayerHolder;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder h, int i, int i2, int i3) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder h) {
        VideoPlane mediaPlayerHolder = this.owner;
        try {
            MediaPlayer mediaPlayer = mediaPlayerHolder.mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(h);
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder h) {
        VideoPlane mediaPlayerHolder = this.owner;
        try {
            MediaPlayer mediaPlayer = mediaPlayerHolder.mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        } catch (Throwable th) {
        }
    }
}
