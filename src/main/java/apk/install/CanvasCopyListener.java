/*
 * Holds every value a canvas capture needs after PixelCopy finishes: two bitmaps, a canvas, shared
 * Ref holders, a listener list, a handler and the completion callback. On completion it passes all
 * of them plus the result code to the static BrixBridge.onCanvasCopyFinished. No work happens
 * here; the listener only keeps these references alive until the callback runs.
 */
package apk.install;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import com.elnonor.player.BrixBridge;

import java.util.List;

import kotlin.jvm.internal.Ref;
import kotlin.jvm.functions.Function1;


/**
 * Pixel-copy completion callback for the canvas capture: hands the captured
 * state and the copy result to BrixBridge.
 */
public final class CanvasCopyListener implements PixelCopy.OnPixelCopyFinishedListener
{public final Canvas $canvas;
    public final Bitmap $bitmap;
    public final Resolution $renderer;
    /**
     * Ref.ObjectRef holders are shared mutable boxes, so whatever other code stores in them before
     * completion is what gets forwarded.
     */
    public final Ref.ObjectRef $target;
    public final Ref.ObjectRef $observer;
    public final List $listeners;
    public final Handler $handler;
    public final BrixBridge $bridge;
    public final String sessionId;
    public final Bitmap $scratchBitmap;
    public final Function1 $onComplete;
    public final CopyPlan $state;
    public final Window $window;
    public final View $view;
    public final int $width;
    public final int $height;

    /**
     * Parameters are stored and forwarded in the same order, with width before height, so this
     * signature matches the BrixBridge call argument for argument.
     */
    public CanvasCopyListener(Canvas canvas, Bitmap bitmap, Resolution renderer, Ref.ObjectRef target, Ref.ObjectRef observer, List listeners, Handler handler, BrixBridge bridge, String sessionId, Bitmap scratchBitmap, Function1 onComplete, CopyPlan state, Window window, View view, int width, int height)
    {this.$canvas = canvas;
        this.$bitmap = bitmap;
        this.$renderer = renderer;
        this.$target = target;
        this.$observer = observer;
        this.$listeners = listeners;
        this.$handler = handler;
        this.$bridge = bridge;
        this.sessionId = sessionId;
        this.$scratchBitmap = scratchBitmap;
        this.$onComplete = onComplete;
        this.$state = state;
        this.$window = window;
        this.$view = view;
        this.$width = width;
        this.$height = height;
    }

    @Override public final void onPixelCopyFinished(int r) { BrixBridge.onCanvasCopyFinished($canvas, $bitmap, $renderer, $target, $observer, $listeners, $handler, $bridge, sessionId, $scratchBitmap, $onComplete, $state, $window, $view, $width, $height, r); }
}
