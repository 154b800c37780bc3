/*
 * WebView client that controls what the player page may load. Requests to URLs outside the
 * allowlist for apiBase are handed to ExternalRequests. The player page itself is served from
 * memory at a fixed virtual path, and fonts under a fonts subpath come from bundled assets.
 * Top-frame navigations to URLs that are not allowed are cancelled, counted and logged with only
 * scheme, host and port. A crashed renderer triggers a WebView rebuild.
 */
package apk.install;

import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;
import app.kiosk.support.KioskSupport;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import com.elnonor.player.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PlayerWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public PlayerWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        // Returning true tells the WebView the loss was handled; otherwise the platform ends the
        // app process. The counter is bumped before the rebuild starts.
        InstallCounters.renderProcessGone.incrementAndGet();
        MainActivity.rebuildWebView(this.activity, "render-process-gone");
        return true;
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // A null result lets the WebView fetch the resource normally.
        WebResourceResponse response = null;
        if (webResourceRequest != null) {
            Uri url = webResourceRequest.getUrl();
            if (url != null) {
                // URLs failing isAllowedUrl for apiBase never reach the local paths below;
                // ExternalRequests.intercept decides their response.
                if (!KioskSupport.isAllowedUrl(this.activity.apiBase, url.toString())) {
                    return ExternalRequests.intercept(webResourceRequest);
                }
                String path = url.getPath();
                if (path != null && (path.equals("/__brixplayer/") || path.equals("/__brixplayer/index.html"))) {
                    // Only the main-frame load gets the in-memory page; a subframe asking for the
                    // same path receives null.
                    if (webResourceRequest.isForMainFrame()) {
                        // The HTML is encoded as UTF-8 to match the charset declared in the
                        // response.
                        byte[] bytes = this.activity.pageHtml.getBytes(Charsets.UTF_8);
                        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                        response = new WebResourceResponse("text/html", "utf-8", stream);
                    }
                    return response;
                }
                String fontPath = url.getPath();
                if (fontPath != null && fontPath.startsWith("/__brixplayer/fonts/")) {
                    String fileName = StringsKt.removePrefix(fontPath, "/__brixplayer/fonts/");
                    // only plain file names: no sub-directories or parent references
                    if (fileName.length() != 0 && StringsKt.indexOf(fileName, '/', 0, false) < 0 && !StringsKt.contains(fileName, "..", false)) {
                        String mimeType;
                        // The extension chooses the MIME type; any other extension, e.g. "a.otf",
                        // returns null without touching the assets.
                        if (fileName.endsWith(".css")) {
                            mimeType = "text/css";
                        } else if (fileName.endsWith(".woff2")) {
                            mimeType = "font/woff2";
                        } else if (fileName.endsWith(".woff")) {
                            mimeType = "font/woff";
                        } else {
                            if (!fileName.endsWith(".ttf")) {
                                return response;
                            }
                            mimeType = "font/ttf";
                        }
                        try {
                            // A valid name maps to fonts/<name> in the app's assets, so "x.woff2"
                            // opens fonts/x.woff2.
                            InputStream stream = this.activity.getAssets().open("fonts/".concat(fileName));
                            response = new WebResourceResponse(mimeType, "utf-8", stream);
                        } catch (IOException e) {
                            // missing font asset: no response
                        }
                    }
                }
            }
        }
        return response;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        String string;
        // Returning false lets the WebView load the URL; true cancels it. Null requests and
        // subframe navigations are always let through, while a main-frame request with no URL is
        // cancelled.
        if (webResourceRequest == null) {
            return false;
        }
        if (!webResourceRequest.isForMainFrame()) {
            return false;
        }
        Uri url = webResourceRequest.getUrl();
        if (url == null || (string = url.toString()) == null) {
            return true;
        }
        String apiBase = this.activity.apiBase;
        Intrinsics.checkNotNullParameter(apiBase, "apiBase");
        String string2 = StringsKt.trim(string).toString();
        if (string2 == null) {
            string2 = "";
        }
        // Only a non-empty URL may load, and only if it is about:blank in any letter case or
        // passes isAllowedUrl for apiBase.
        if (string2.length() != 0 && (string2.equalsIgnoreCase("about:blank") || KioskSupport.isAllowedUrl(apiBase, string2))) {
            return false;
        }
        String strRedact = "(unparseable)";
        String string3 = StringsKt.trim(string).toString();
        if (string3 == null) {
            string3 = "";
        }
        if (string3.length() == 0) {
            strRedact = "(empty)";
        } else {
            try {
                Uri uriParse = Uri.parse(string3);
                String scheme = uriParse.getScheme();
                if (scheme != null) {
                    String host = uriParse.getHost();
                    // getPort returns -1 when the URL states no port, so the port appears only
                    // when it is given.
                    strRedact = host == null ? scheme.concat(":(opaque)") : uriParse.getPort() > 0 ? scheme + "://" + host + ":" + uriParse.getPort() : scheme + "://" + host;
                }
            } catch (Throwable th) {
                // keep the "(unparseable)" placeholder
            }
        }
        Log.w("BrixPlayer", "blocked top-frame navigation to " + strRedact);
        // Each blocked navigation increments InstallCounters.blockedNavigations.
        InstallCounters.blockedNavigations.incrementAndGet();
        return true;
    }
}
