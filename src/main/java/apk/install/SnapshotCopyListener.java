/*
 * Keeps the state of one window snapshot until PixelCopy finishes, then passes it and the result
 * code to the static BrixBridge.onSnapshotCopyFinished; the listener does no work of its own.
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
 * Pixel-copy completion callback for the window snapshot: hands the captured
 * state and the copy result to BrixBridge.
 */
public final class SnapshotCopyListener implements PixelCopy.OnPixelCopyFinishedListener
{public final Ref.ObjectRef $host;
    /**
     * The Ref.ObjectRef holders are shared mutable boxes, so whatever other code stores in them
     * before completion is what gets forwarded.
     */
    public final Ref.ObjectRef $observer;
    public final List $pending;
    public final Handler $handler;
    public final BrixBridge $bridge;
    public final String $token;
    public final Bitmap $target;
    public final Function1 $callback;
    public final CopyPlan $state;
    public final Window $window;
    public final View $view;
    public final int $left;
    public final int $top;
    public final Canvas $canvas;

    /**
     * The constructor order differs from the forward order: observer, pending and handler come
     * before host here, but the BrixBridge call passes host first, so call sites must follow this
     * signature, not the callback's.
     */
    public SnapshotCopyListener(Ref.ObjectRef observer, List pending, Handler handler, Ref.ObjectRef host, BrixBridge bridge, String token, Bitmap target, Function1 callback, CopyPlan state, Window window, View view, int left, int top, Canvas canvas)
    {this.$host = host;
        this.$observer = observer;
        this.$pending = pending;
        this.$handler = handler;
        this.$bridge = bridge;
        this.$token = token;
        this.$target = target;
        this.$callback = callback;
        this.$state = state;
        this.$window = window;
        this.$view = view;
        this.$left = left;
        this.$top = top;
        this.$canvas = canvas;
    }

    @Override public final void onPixelCopyFinished(int result) { BrixBridge.onSnapshotCopyFinished($host, $observer, $pending, $handler, $bridge, $token, $target, $callback, this.$state, $window, $view, $left, $top, $canvas, result); }
}
