/*
 * Watchdog that rebuilds the activity's WebView once the render process has stayed unresponsive
 * for ten seconds. unresponsiveSince holds the elapsed-realtime start of the current stall, with 0
 * meaning none; a responsive report resets it.
 */
package apk.install;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

import kotlin.jvm.internal.Intrinsics;

import com.elnonor.player.MainActivity;

public final class RenderWatchdog extends WebViewRenderProcessClient {
    public volatile long unresponsiveSince;
    public final MainActivity activity;

    public RenderWatchdog(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.WebViewRenderProcessClient
    public final void onRenderProcessResponsive(WebView view, WebViewRenderProcess renderer) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.unresponsiveSince = 0L;
    }

    @Override // android.webkit.WebViewRenderProcessClient
    public final void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess renderer) {
        Intrinsics.checkNotNullParameter(view, "view");
        long now = SystemClock.elapsedRealtime();
        // The first report only starts the clock. With a start at 100000 ms, a report at 105000
        // waits. A report at 110000 (gap 10000, not below the limit) resets the clock and
        // rebuilds.
        if (this.unresponsiveSince == 0) {
            this.unresponsiveSince = now;
            return;
        }
        if (now - this.unresponsiveSince < 10000) {
            return;
        }
        this.unresponsiveSince = 0L;
        Log.w("BrixPlayer", "renderer unresponsive > 10000ms — rebuilding WebView");
        MainActivity.rebuildWebView(this.activity, "render-unresponsive");
    }
}
