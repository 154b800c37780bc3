package apk.install;

import android.view.ViewGroup;
import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Ends one page capture once: later calls do nothing. The offscreen WebView is taken out of root
 * and destroyed before finish gets the bitmap (or null). Only kind 1 exists.
 */
public final class ResultCallback implements Function1 {
    public final int kind;
    public final Ref.BooleanRef finished;
    public final Ref.ObjectRef webViewRef;
    public final Function1 finish;
    public final ViewGroup root;

    public ResultCallback(Ref.BooleanRef finished, Ref.ObjectRef webViewRef, Function1 finish, ViewGroup root, int kind) {
        this.kind = kind;
        this.finished = finished;
        this.webViewRef = webViewRef;
        this.finish = finish;
        this.root = root;
    }

    @Override
    public final Object invoke(Object bitmap) {
        if (finished.element) {
            return Unit.INSTANCE;
        }
        finished.element = true;
        WebView wv = (WebView) webViewRef.element;
        if (wv != null) {
            try {
                root.removeView(wv);
                wv.stopLoading();
                wv.destroy();
            } catch (Throwable t) {
            }
        }
        finish.invoke(bitmap);
        return Unit.INSTANCE;
    }
}
