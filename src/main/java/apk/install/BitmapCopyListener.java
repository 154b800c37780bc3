/*
 * Carries the state of one bitmap capture until PixelCopy reports completion, then forwards it
 * with the copy result to the static BrixBridge.onBitmapCopyFinished; the listener itself holds no
 * logic.
 */
package apk.install;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.elnonor.player.BrixBridge;

import kotlin.jvm.functions.Function1;

/**
 * Pixel-copy completion callback for the bitmap capture: hands the bitmap,
 * callback and copy result to BrixBridge.
 */
public final class BitmapCopyListener implements PixelCopy.OnPixelCopyFinishedListener
{public final BrixBridge $bridge;
    public final String $tag;
    public final Bitmap $bitmap;
    public final Function1 $callback;
    public final int $y;
    public final int $x;

    /**
     * The constructor takes y before x and the forward call passes them in that same order, so
     * call sites must keep that order.
     */
    public BitmapCopyListener(BrixBridge bridge, String tag, Bitmap bitmap, Function1 callback, int y, int x)
    {this.$bridge = bridge;
        this.$tag = tag;
        this.$bitmap = bitmap;
        this.$callback = callback;
        this.$y = y;
        this.$x = x;
    }

    @Override public final void onPixelCopyFinished(int result) { BrixBridge.onBitmapCopyFinished($bridge, $tag, $bitmap, $callback, $y, $x, result); }
}
