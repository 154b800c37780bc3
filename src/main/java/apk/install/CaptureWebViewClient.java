/*
 * Serves and polices the network traffic of one offscreen WebView used for page capture. Each
 * resource request is sorted by Network2.isLanUrl. Non-LAN requests go to ExternalRequests, LAN
 * GET requests are fetched here and wrapped as a WebResourceResponse, and every other case gets
 * PageCapture's 502 refusal. Once loading finishes, a TaskRunnable in mode 0 is scheduled after
 * the request's timeout to draw the view into a bitmap. The finished flag, shared with PageCapture
 * and that runnable, lets the scheduling and the draw be skipped once the capture has ended.
 */
package apk.install;

import android.net.Uri;
import android.os.Handler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Client for an offscreen capture page. LAN URLs are fetched directly, other URLs go to
 * ExternalRequests, and navigation may only go to LAN URLs.
 */
public final class CaptureWebViewClient extends WebViewClient {
    /**
     * Shared state: once set, onPageFinished schedules nothing, and the delayed TaskRunnable draw
     * returns without drawing.
     */
    public final Ref.BooleanRef finished;
    /**
     * Receives the drawn Bitmap, or null when loading fails. It holds the ResultCallback given to
     * the constructor.
     */
    public final Function1 onDone;
    public final PendingRequest request;
    public final WebView view;

    public CaptureWebViewClient(Ref.BooleanRef finished, PendingRequest request, WebView view, ResultCallback onDone) {
        super();
        this.finished = finished;
        this.request = request;
        this.view = view;
        this.onDone = onDone;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (request != null) {
            Uri url = request.getUrl();
            if (url != null) {
                String target = url.toString();
                if (target != null) {
                    String method = request.getMethod();
                    String verb;
                    if (method != null) {
                        // Locale.ROOT keeps the GET comparison independent of the device locale. A
                        // request with no method is treated as GET.
                        verb = method.toUpperCase(Locale.ROOT);
                    } else {
                        verb = "GET";
                    }
                    // The LAN test comes before the method test, so ExternalRequests sees external
                    // requests of every method, not only GET.
                    if (!Network2.isLanUrl(target)) {
                        return ExternalRequests.intercept(request);
                    }
                    if (verb.equals("GET")) {
                        // LAN resources are fetched directly, following at most 6 redirects
                        int hops = 0;
                        // Each pass fetches target once. A 3xx response with a Location header
                        // resolves the next URL and loops. Reaching 6 hops, a host that fails
                        // isPrivateHost or resolution, a fetch exception, a redirect without a
                        // usable Location, or a status outside 100 to 599 each end in the refusal
                        // response.
                        while (true) {
                            HttpResult fetched = null;
                            if (hops < 6) {
                                String host = Network2.hostOf(target);
                                // The host is checked again on every hop, so a redirect to a host
                                // that isPrivateHost rejects is refused rather than fetched.
                                if (host != null && Network2.isPrivateHost(host)) {
                                    InetAddress address = Network2.resolveAddress(host);
                                    if (address != null) {
                                        try {
                                            // Passes 10485760 (10 × 1024 × 1024) to
                                            // Network2.fetch. Any exception leaves fetched null,
                                            // which leads to the refusal.
                                            fetched = Network2.fetch(target, address, 10485760);
                                        } catch (Exception e) {
                                        }
                                        if (fetched != null) {
                                            int status = fetched.status;
                                            if (300 <= status && status < 400) {
                                                String location = (String) ((Map) fetched.headers).get("location");
                                                if (location != null) {
                                                    try {
                                                        target = new URI(target).resolve(location).toString();
                                                        hops++;
                                                        continue;
                                                    } catch (Exception e) {
                                                    }
                                                }
                                                fetched = null;
                                            }
                                        }
                                    }
                                }
                            }
                            if (fetched == null) {
                                break;
                            }
                            int status = fetched.status;
                            // Accepts 100 to 299 and 400 to 599. A 3xx response never gets here,
                            // because it either looped or was set to null above.
                            if (status >= 100 && (300 > status || status >= 400) && status <= 599) {
                                String contentType = (String) ((Map) fetched.headers).get("content-type");
                                String charsetParam;
                                if (contentType != null) {
                                    // Example: "text/html; Charset=\"ISO-8859-1\"" splits and
                                    // trims to "text/html" and "Charset=\"ISO-8859-1\"". The
                                    // case-insensitive prefix test matches the second part, and
                                    // trimming spaces and quotes after '=' yields ISO-8859-1.
                                    Iterable parts = kotlin.text.StringsKt.split(contentType, new char[]{';'}, false, 0);
                                    ArrayList trimmed = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(parts, 10));
                                    for (String part : (Iterable<String>) parts) {
                                        trimmed.add(kotlin.text.StringsKt.trim(part).toString());
                                    }
                                    Iterator iterator = trimmed.iterator();
                                    Object found;
                                    do {
                                        if (!iterator.hasNext()) {
                                            found = null;
                                            break;
                                        }
                                        found = iterator.next();
                                    } while (!kotlin.text.StringsKt.startsWith((String) found, "charset=", true));
                                    String param = (String) found;
                                    if (param != null) {
                                        charsetParam = kotlin.text.StringsKt.trim(kotlin.text.StringsKt.substringAfter(param, '=', param), ' ', '"');
                                    } else {
                                        charsetParam = null;
                                    }
                                } else {
                                    charsetParam = null;
                                }
                                String charset = charsetParam == null ? (fetched.mimeType().startsWith("text/") ? "utf-8" : null) : charsetParam;
                                String mime = fetched.mimeType();
                                String reason = fetched.reason;
                                // A blank reason becomes OK, because WebResourceResponse rejects
                                // an empty reason phrase.
                                String phrase = kotlin.text.StringsKt.isBlank(reason) ? "OK" : reason;
                                ByteArrayInputStream in = new ByteArrayInputStream((byte[]) fetched.body);
                                return new WebResourceResponse(mime, charset, fetched.status, phrase, (Map) fetched.headers, in);
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Reached for LAN requests that are not GET, for requests missing a URL, and for every
        // failed fetch path.
        return PageCapture.refusedResponse();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean override = true;
        if (request != null) {
            Uri url = request.getUrl();
            if (url != null) {
                String target = url.toString();
                if (target != null) {
                    // Returning true cancels the navigation, so only LAN URLs load in the capture
                    // view. A request without a readable URL stays blocked by the default of true.
                    override = !Network2.isLanUrl(target);
                }
            }
        }
        return override;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Nothing is scheduled once the capture is already marked finished.
        if (this.finished.element) return;
        Handler handler = PageCapture.mainHandler;
        TaskRunnable r2 = new TaskRunnable(this.finished, this.request, this.view, (ResultCallback) this.onDone, 0);
        // The draw waits req.timeout milliseconds after loading completes, so content rendered
        // after load can appear in the bitmap. The draw checks finished again before drawing.
        handler.postDelayed(r2, (long) this.request.timeout);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Reports failure as a null bitmap. WebView calls this older callback only for errors in
        // the main frame.
        this.onDone.invoke(null);
    }
}
