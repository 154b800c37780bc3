package apk.install;

import android.graphics.Bitmap;

/**
 * One captured frame and the source it came from.
 */
public final class ShotFrame {
    public final Bitmap bitmap;
    public final FullScreenMode mode;

    public ShotFrame(Bitmap bitmap, FullScreenMode mode) {
        this.bitmap = bitmap;
        this.mode = mode;
    }
}
