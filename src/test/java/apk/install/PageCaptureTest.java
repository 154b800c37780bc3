/*
 * Tests the off-screen page capture queue: PendingRequest entries go into PageCapture's static
 * queue, startNext attaches a WebView to the activity's content view, and CaptureWebViewClient
 * fetches subresources itself and decides which navigations may proceed. A loopback HTTP server on
 * a daemon thread returns canned responses chosen by path, so redirects, size limits and headers
 * can be checked without outside network access. The static queue state is reset before each test
 * because it outlives a single test.
 */
package apk.install;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PageCaptureTest {
    /**
     * Exactly 10 MiB, 10 × 1024 × 1024 characters of one byte each in ISO-8859-1; the tests treat
     * this as the largest body the interceptor accepts.
     */
    static final String BIG = "x".repeat(10485760);
    ServerSocket server;
    String base;
    Activity act;
    List<Object> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PageCapture.busy = false;
        PageCapture.queue.clear();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The timeout wakes a blocked accept so the loop can see the socket closed by tearDown.
        server.setSoTimeout(20000);
        base = "http://127.0.0.1:" + server.getLocalPort();
        Thread t = new Thread(() -> {
            // One connection at a time: read the request line for its path, skip headers up to the
            // blank line, write the canned answer and close; any error, including an accept
            // timeout, just starts the next round.
            while (!server.isClosed()) try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                String path = r.readLine().split(" ")[1];
                while (!r.readLine().isEmpty()) { }
                s.getOutputStream().write(answer(path).getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception e) { }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    /**
     * /r/n redirects to /r/(n-1) until /r/0 answers "end", so /r/5 costs five redirects; the other
     * paths cover an off-LAN redirect, a redirect without Location, bodies one byte over and
     * exactly at 10 MiB, a mixed-case type with a quoted charset, a 404 with an empty reason
     * phrase, and a 5-byte HTML page.
     */
    static String answer(String path) {
        if (path.startsWith("/r/")) {
            int n = Integer.parseInt(path.substring(3));
            return n > 0 ? "HTTP/1.0 302 Found\r\nLocation: /r/" + (n - 1) + "\r\n\r\n" : "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\nend";
        }
        switch (path) {
            case "/off": return "HTTP/1.0 302 Found\r\nLocation: http://example.com/\r\n\r\n";
            case "/nol": return "HTTP/1.0 301 Moved\r\n\r\n";
            case "/big": return "HTTP/1.0 200 OK\r\n\r\n" + BIG + "x";
            case "/max": return "HTTP/1.0 200 OK\r\nContent-Type: image/png\r\n\r\n" + BIG;
            case "/latin": return "HTTP/1.0 200 Fine\r\nContent-Type: Text/HTML; foo=1; Charset=\"ISO-8859-1\"\r\n\r\n\u00e9";
            case "/none": return "HTTP/1.0 404 \r\nContent-Type: text/plain\r\n\r\nno";
            default: return "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: 5\r\n\r\n<b/>!";
        }
    }

    /**
     * A main-frame request with the given method and URL and no headers, enough for the client's
     * intercept and navigation checks.
     */
    static WebResourceRequest req(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Queues a 40 × 30 capture and starts it; the WebView the capture attaches is the first child
     * of the activity's content view.
     */
    WebView queue(String url, int timeout) {
        PageCapture.queue.add(new PendingRequest(act, url, 40, 30, timeout, b -> got.add(b)));
        PageCapture.startNext();
        return (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String body(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void capturesLanPageThenStartsNext() throws Exception {
        WebView wv = queue(base + "/page", 300);
        // Queued while the first capture is busy, so it must wait until that one completes.
        PageCapture.queue.add(new PendingRequest(act, base + "/two", 10, 10, 300, b -> got.add(b)));
        assertEquals(base + "/page", shadowOf(wv).getLastLoadedUrl());
        CaptureWebViewClient c = (CaptureWebViewClient) shadowOf(wv).getWebViewClient();
        WebResourceResponse r = c.shouldInterceptRequest(wv, req("GET", base + "/page"));
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals("<b/>!", body(r));
        c.onPageFinished(wv, base + "/page");
        // The bitmap is taken the configured 300 ms after the page finishes, not a millisecond
        // earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Bitmap b = (Bitmap) got.get(0);
        assertEquals(40, b.getWidth());
        assertEquals(30, b.getHeight());
        // Completing the first capture replaced its WebView with a fresh one for the queued
        // request.
        WebView next = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        assertNotSame(wv, next);
        assertEquals(base + "/two", shadowOf(next).getLastLoadedUrl());
    }

    @Test
    public void interceptFollowsAtMostSixLanRedirectsAndTenMiB() throws Exception {
        CaptureWebViewClient c = (CaptureWebViewClient) shadowOf(queue(base + "/", 100)).getWebViewClient();
        // Five redirects and six fetches still return the final body.
        assertEquals("end", body(c.shouldInterceptRequest(null, req("GET", base + "/r/5"))));
        // /r/6 needs one redirect more; the others redirect off the LAN, redirect without a
        // Location, or send one byte over the limit, and each becomes a 502 response rather than
        // an exception.
        for (String p : new String[]{"/r/6", "/off", "/nol", "/big"}) {
            WebResourceResponse r = c.shouldInterceptRequest(null, req("GET", base + p));
            assertEquals(p, 502, r.getStatusCode());
        }
        // A lowercase "post" to the LAN server and an uppercase POST to a public host both get
        // 502.
        assertEquals(502, c.shouldInterceptRequest(null, req("post", base + "/")).getStatusCode());
        assertEquals(502, c.shouldInterceptRequest(null, req("POST", "https://example.com/")).getStatusCode());
        // A null method is handled like GET; a body of exactly 10 MiB is kept whole, and a
        // non-text type gets no encoding.
        WebResourceResponse max = c.shouldInterceptRequest(null, req(null, base + "/max"));
        assertEquals(10485760, max.getData().available());
        assertNull(max.getEncoding());
    }

    @Test
    public void interceptPassesStatusTypeAndCharset() throws Exception {
        CaptureWebViewClient c = (CaptureWebViewClient) shadowOf(queue(base + "/", 100)).getWebViewClient();
        WebResourceResponse r = c.shouldInterceptRequest(null, req("GET", base + "/latin"));
        // The type is lowercased and stripped of parameters, the quoted charset is unquoted, and
        // the server's reason phrase is kept.
        assertEquals("text/html", r.getMimeType());
        assertEquals("ISO-8859-1", r.getEncoding());
        assertEquals("Fine", r.getReasonPhrase());
        // The single Latin-1 byte passes through unchanged.
        assertEquals("\u00e9", body(r));
        r = c.shouldInterceptRequest(null, req("GET", base + "/none"));
        assertEquals(404, r.getStatusCode());
        // The server sent an empty reason phrase, which Android's WebResourceResponse does not
        // accept, so "OK" is used instead; a text type without a charset gets utf-8.
        assertEquals("OK", r.getReasonPhrase());
        assertEquals("utf-8", r.getEncoding());
    }

    @Test
    public void navigationStaysOnLan() {
        CaptureWebViewClient c = (CaptureWebViewClient) shadowOf(queue(base + "/", 100)).getWebViewClient();
        // Allowed: the test server, private IPv4 ranges including the top of 172.16/12,
        // link-local, an IPv6 unique-local address and a mixed-case .local name, over http or
        // https.
        for (String u : new String[]{base, "http://10.1.2.3/", "https://192.168.0.9:8443/x", "http://172.31.0.1/",
                "http://169.254.1.1/", "http://[fd00::1]/", "http://Screen-7.local/"}) {
            assertFalse(u, c.shouldOverrideUrlLoading(null, req("GET", u)));
        }
        for (String u : new String[]{"https://example.com/", "http://8.8.8.8/", "http://172.32.0.1/", "ftp://10.0.0.1/", "http://printer/"}) {
            assertTrue(u, c.shouldOverrideUrlLoading(null, req("GET", u)));
        }
        // With no request at all, navigation is blocked.
        assertTrue(c.shouldOverrideUrlLoading(null, (WebResourceRequest) null));
    }

    @Test
    public void captureEndsWithNullOnErrorWatchdogOrGoneActivity() {
        WebView wv = queue(base + "/a", 100);
        CaptureWebViewClient c = (CaptureWebViewClient) shadowOf(wv).getWebViewClient();
        // Error -2 arrives before the page finishes; the capture ends with null, frees the queue
        // and removes the WebView, and the later finish adds nothing.
        c.onReceivedError(wv, -2, "down", base + "/a");
        c.onPageFinished(wv, base + "/a");
        assertEquals(Collections.singletonList(null), got);
        assertFalse(PageCapture.busy);
        assertNull(wv.getParent());
        // Runs anything still posted from the first capture before the next one starts.
        shadowOf(Looper.getMainLooper()).idle();
        queue(base + "/b", 100);
        // No result after 20099 ms and a null one at 20100 ms: the watchdog ends a page that never
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20099));
        assertEquals(1, got.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList(null, null), got);
        // A request for a finished activity fails at once with null and leaves the queue free.
        act.finish();
        queue(base + "/c", 100);
        assertEquals(3, got.size());
        assertFalse(PageCapture.busy);
    }
}
