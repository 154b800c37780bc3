package apk.install;

import java.util.Locale;
import java.util.Map;

/**
 * One HTTP answer from Network2.fetch. Header names are lower-case and reason is never null.
 */
public final class HttpResult {
    public final int status;
    public final String reason;
    public final Map<String, String> headers;
    public final byte[] body;

    public HttpResult(int status, String reason, Map<String, String> headers, byte[] body) {
        this.status = status;
        this.reason = reason;
        this.headers = headers;
        this.body = body;
    }

    // The Content-Type before any ';', trimmed and lower-case; "application/octet-stream" without one.
    public final String mimeType() {
        String type = headers.get("content-type");
        String mime = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return mime.isEmpty() ? "application/octet-stream" : mime;
    }
}
