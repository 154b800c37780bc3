package apk.install;

import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers requests a page may not load directly: an http or https GET is fetched over https
 * (http upgraded), anything else, or a failed fetch, gets PageCapture.refusedResponse().
 */
public final class ExternalRequests {
    public static WebResourceResponse intercept(WebResourceRequest request) {
        String url = request.getUrl().toString();
        String scheme = request.getUrl().getScheme();
        if (!"GET".equalsIgnoreCase(request.getMethod())
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return PageCapture.refusedResponse();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("https" + url.substring(scheme.length())).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            for (Map.Entry<String, String> h : request.getRequestHeaders().entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            int status = conn.getResponseCode();
            // WebResourceResponse takes neither 3xx nor codes outside 100..599; a redirect back to http is not followed.
            if (status < 100 || status > 599 || (status >= 300 && status < 400)) {
                conn.disconnect();
                return PageCapture.refusedResponse();
            }
            Map<String, String> headers = new TreeMap<>();
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                if (h.getKey() != null) headers.put(h.getKey().toLowerCase(Locale.ROOT), TextUtils.join(", ", h.getValue()));
            }
            HttpResult meta = new HttpResult(status, conn.getResponseMessage(), headers, null);
            String type = headers.get("content-type");
            String charset = type != null && type.toLowerCase(Locale.ROOT).contains("charset=")
                    ? type.substring(type.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).split(";")[0].trim().replace("\"", "") : null;
            return new WebResourceResponse(meta.mimeType(), charset, status, meta.reason.isEmpty() ? "OK" : meta.reason, headers,
                    status < 400 ? conn.getInputStream() : conn.getErrorStream());
        } catch (Throwable t) {
            return PageCapture.refusedResponse();
        }
    }
}
