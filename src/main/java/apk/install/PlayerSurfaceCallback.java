/*
 * Keeps the owning VideoPlane's MediaPlayer bound to the live surface. It attaches the display
 * when the surface is created and detaches it when the surface is destroyed. mediaPlayer is read
 * fresh on each call, so a player replaced on the plane is picked up.
 */
package apk.install;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

public final class PlayerSurfaceCallback implements SurfaceHolder.Callback {
    public final VideoPlane owner;

    public PlayerSurfaceCallback(VideoPlane owner) {
        this.owner = owner;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            MediaPlayer mediaPlayer = this.owner.mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        try {
            MediaPlayer mediaPlayer = this.owner.mediaPlayer;
            if (mediaPlayer != null) {
                // Detaching stops the player from drawing to a surface that is going away.
                // Exceptions are swallowed so surface teardown continues.
                mediaPlayer.setDisplay(null);
            }
        } catch (Throwable th) {
        }
    }
}
