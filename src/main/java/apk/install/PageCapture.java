/*
 * Runs queued page captures one at a time. startNext takes the next PendingRequest only while busy
 * is clear. It then attaches a WebView of the requested size to the activity's content root, wires
 * it to CaptureWebViewClient and loads the URL. A backstop timer fires at the request timeout plus
 * 20 seconds through the same completion callback, so a page that never finishes still ends the
 * capture. If the activity is closing, has no content root, or the WebView constructor fails, a
 * null result goes to the finish callback instead.
 */
package apk.install;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;

import kotlin.jvm.internal.Ref;

public abstract class PageCapture {
    public static final Handler mainHandler;
    public static final ArrayDeque queue;
    /**
     * Set when a capture starts and checked first by startNext; nothing in this class clears it.
     */
    public static boolean busy;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        queue = new ArrayDeque();
    }

    public static final WebResourceResponse refusedResponse() {
        // A 502 response with an empty body and no headers, returned for every request the capture
        // client refuses.
        return new WebResourceResponse("text/plain", "utf-8", 502, "Refused", kotlin.collections.MapsKt.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    public static final void startNext() {
        if (busy) {
            return;
        }
        PendingRequest req = (PendingRequest) queue.poll();
        if (req == null) {
            return;
        }
        busy = true;
        CallbackAdapter finish = new CallbackAdapter(3, req);
        Activity activity = req.activity;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
            if (root != null) {
                Ref.BooleanRef finished = new Ref.BooleanRef();
                Ref.ObjectRef object = new Ref.ObjectRef();
                ResultCallback doneOnce = new ResultCallback(finished, object, finish, root, 1);
                WebView wv;
                try {
                    wv = new WebView(activity);
                } catch (Throwable t) {
                    Log.w("LanPageCapture", "WebView create failed: " + t);
                    finish.invoke(null);
                    return;
                }
                object.element = wv;
                // 1 is View.LAYER_TYPE_SOFTWARE, so the view renders in software.
                wv.setLayerType(1, null);
                wv.setFocusable(false);
                wv.setFocusableInTouchMode(false);
                // 4 is IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, which hides the view and
                // its children from accessibility services.
                wv.setImportantForAccessibility(4);
                WebSettings settings = wv.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
                wv.setWebViewClient(new CaptureWebViewClient(finished, req, wv, doneOnce));
                // Index 0 places the view beneath the root's existing children. Its layout size
                // equals the capture size that TaskRunnable uses for the bitmap.
                root.addView(wv, 0, new FrameLayout.LayoutParams(req.width, req.height));
                // The backstop runs 20000 ms after req.timeout. For example, with a 5000 ms
                // timeout, ServerRunnable gets doneOnce 25000 ms from here.
                mainHandler.postDelayed(new ServerRunnable(2, doneOnce), req.timeout + 20000L);
                wv.loadUrl(req.url);
                return;
            }
        }
        // Reached when the activity is finishing or destroyed, or has no content root.
        finish.invoke(null);
    }
}
