/*
 * Drives MainActivity under Robolectric to check the player page, request interception, the
 * capture bridge and the overlay-permission card. The WebViewClient must serve the player page at
 * the API base plus /__brixplayer/ with the styles inlined, serve fonts from assets, and allow
 * main-frame navigation only within that page, counting each blocked navigation. Capture answers
 * are read back from the last JavaScript the activity evaluates in the WebView, using detail and
 * parse. The card tests count automatic shows in the "brix-relaunch-permission" preferences across
 * resumes. start, page, detail and parse are public static so other tests can reuse them.
 */
package com.elnonor.player;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.PixelCopy;

import apk.install.CanvasCopyListener;
import apk.install.InstallCounters;
import apk.install.Network2;
import apk.install.Resolution;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default API base; the loaded URL checks assume no override file exists.
     */
    final String base = MainActivity.DEFAULT_API_BASE;
    ActivityController<MainActivity> ctl;

    @After
    public void tearDown() {
        // projectionData is static; clearing it stops a grant set in one test from changing the
        // capture path in the next.
        Network2.projectionData = null;
    }

    /**
     * Uses the launcher intent Android would send, then runs pending main-looper work so that
     * posted setup has finished before any assertion.
     */
    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(getMainLooper()).idle();
        return c;
    }

    /**
     * The controller is kept in ctl so a test can later destroy, pause or resume the activity.
     */
    MainActivity launch() {
        return (ctl = start()).get();
    }

    /** The bridge as the page reaches it: the WebView's registered BrixBridge object. */
    public static BrixBridge page(MainActivity a) {
        return (BrixBridge) shadowOf(a.webView).getJavascriptInterface("BrixBridge");
    }

    /**
     * Minimal request stub: always a GET with no headers, never a redirect or gesture; only the
     * URL and the main-frame flag vary.
     */
    static WebResourceRequest req(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reads the whole response stream and decodes it as UTF-8.
     */
    static String body(WebResourceResponse r) throws Exception {
        return new String(ByteStreamsKt.readBytes(r.getData()), "UTF-8");
    }

    @Test
    public void launcherShowsPlayerPageWithItsWatchers() throws Exception {
        // A stored rotation of 90 degrees must rotate the WebView and give it the screen height as
        // its width.
        app.getSharedPreferences("brix_boot", 0).edit().putInt("viewRotationDeg", 90).commit();
        MainActivity a = launch();
        WebView wv = a.webView;
        assertEquals(base + "/__brixplayer/", shadowOf(wv).getLastLoadedUrl());
        assertEquals(90f, wv.getRotation(), 0f);
        // With the view turned 90 degrees, its layout width equals the display height so the
        // rotated page fills the screen.
        assertEquals(a.getResources().getDisplayMetrics().heightPixels, wv.getLayoutParams().width);
        WebViewClient c = shadowOf(wv).getWebViewClient();
        String styles = new String(ByteStreamsKt.readBytes(a.getAssets().open("src/styles.css")), "UTF-8");
        // The main-frame page request is answered locally as HTML, with styles.css from assets
        // inlined in a style element.
        WebResourceResponse r = c.shouldInterceptRequest(wv, req(base + "/__brixplayer/", true));
        assertEquals("text/html", r.getMimeType());
        assertTrue(body(r).contains("<style>" + styles + "</style>"));
        assertTrue(a.pageHtml.contains("<script></script>"));
        // A non-main-frame request for index.html gets null, so the WebView loads it in its normal
        // way.
        assertNull(c.shouldInterceptRequest(wv, req(base + "/__brixplayer/index.html", false)));
        // A fragment on the player page, about:blank and subframe loads to other hosts are allowed
        // (false). Only a main-frame load to another host, or a blank URL, is blocked (true).
        assertFalse(c.shouldOverrideUrlLoading(wv, req(base + "/__brixplayer/#x", true)));
        assertFalse(c.shouldOverrideUrlLoading(wv, req("about:blank", true)));
        assertFalse(c.shouldOverrideUrlLoading(wv, req("https://other.example/", false)));
        // The counter is static and not reset between tests, so the check takes a snapshot and
        // expects exactly 2 more.
        int blocked = InstallCounters.blockedNavigations.get();
        assertTrue(c.shouldOverrideUrlLoading(wv, req("https://other.example/", true)));
        assertTrue(c.shouldOverrideUrlLoading(wv, req(" ", true)));
        assertEquals(blocked + 2, InstallCounters.blockedNavigations.get());
        assertSame(a.bridge, shadowOf(wv).getJavascriptInterface("BrixBridge"));
        // The receiver and both callbacks are registered at start; destroy must unregister the
        // receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == a.systemReceiver));
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().contains(a.networkWatcher));
        assertTrue(shadowOf(app.getSystemService(PowerManager.class)).getThermalStatusListeners().contains(a.thermalListener));
        // Starting writes the kiosk-alive heartbeat file.
        assertTrue(new File(a.getFilesDir(), "kiosk-alive").exists());
        ctl.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == a.systemReceiver));
    }

    @Test
    public void fontsComeFromAssetsByPlainName() throws Exception {
        // Builds a small zip holding one font entry, so the client reads assets from it instead of
        // the real package.
        File zip = new File(app.getCacheDir(), "fonts.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("assets/fonts/a.woff2"));
            z.write("W2".getBytes());
        }
        AssetManager am = new AssetManager();
        am.addAssetPath(zip.getPath());
        // The host overrides getAssets so the client sees only that archive; apiBase is set by
        // hand because onCreate never runs on this instance.
        MainActivity host = new MainActivity() {
            @Override public AssetManager getAssets() { return am; }
        };
        host.apiBase = base;
        // The client is built straight from the host and called with a null WebView.
        WebViewClient c = new apk.install.PlayerWebViewClient(host);
        WebResourceResponse r = c.shouldInterceptRequest(null, req(base + "/__brixplayer/fonts/a.woff2", false));
        assertEquals("font/woff2", r.getMimeType());
        assertEquals("W2", body(r));
        // A missing file, a non-font extension and an encoded ../ path each get null.
        assertNull(c.shouldInterceptRequest(null, req(base + "/__brixplayer/fonts/b.woff2", false)));
        assertNull(c.shouldInterceptRequest(null, req(base + "/__brixplayer/fonts/a.bin", false)));
        assertNull(c.shouldInterceptRequest(null, req(base + "/__brixplayer/fonts/x/..%2Fa.woff2", false)));
    }

    /**
     * Takes the text between "JSON.parse(" (11 characters) and the closing ")}));". That text is a
     * JavaScript string literal, so it is wrapped in brackets and read as a JSON array to undo its
     * escapes, and the resulting string is parsed as the event detail. For example,
     * JSON.parse("{\"ok\":true}")})); yields {"ok":true}.
     */
    public static JSONObject parse(String js) throws Exception {
        String q = js.substring(js.indexOf("JSON.parse(") + 11, js.indexOf(")}));"));
        return new JSONObject(new JSONArray("[" + q + "]").getString(0));
    }

    /** The detail of the page event last dispatched into wv, waiting up to 5 s for it. */
    public static JSONObject detail(WebView wv, String event) throws Exception {
        // 200 rounds of 25 ms make the 5 s. The looper is idled each round so posted work runs,
        // and the sleep gives other threads time to finish.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            // Only the latest script is checked, matched by the event name in single quotes, so an
            // event that a later script overwrote is missed.
            if (js != null && js.contains("'" + event + "'")) return parse(js);
            Thread.sleep(25);
        }
        throw new AssertionError("no " + event);
    }

    @Test
    public void captureFromPageAnswersWithFrameAndStats() throws Exception {
        MainActivity a = launch();
        // Calls the bridge as the page would; the session id must come back in the answer.
        page(a).capture("s1");
        JSONObject r = detail(a.webView, "brix:capture");
        assertEquals("s1", r.getString("sessionId"));
        assertTrue(r.getBoolean("ok"));
        assertEquals("webview", r.getString("mode"));
        // The frame size must match the root view.
        assertEquals(a.root.getWidth(), r.getInt("width"));
        assertEquals(a.root.getHeight(), r.getInt("height"));
        assertTrue(r.getJSONObject("stats").has("lumaMean"));
        assertTrue(r.getString("image").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void captureFallsBackToWindowThenToDrawingAndReportsUnlaidRoot() throws Exception {
        MainActivity a = launch();
        // With a projection grant present, the capture also starts the projection service, yet the
        // answer still reports webview mode.
        Network2.projectionData = new Intent();
        a.bridge.capture("s2");
        JSONObject r = detail(a.webView, "brix:capture");
        assertTrue(r.getBoolean("ok"));
        assertEquals("webview", r.getString("mode"));
        assertEquals(MediaProjectionCaptureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<Object> got = new ArrayList<>();
        // Raw Function1 that collects each result handed back by the listener or by copyWindow.
        Function1 rec = o -> { got.add(o); return Unit.INSTANCE; };
        Bitmap frame = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        Bitmap scratch = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        // The listener is built directly with an 8x4 frame and a scratch bitmap. Reporting
        // ERROR_SOURCE_NO_DATA must make it fall back to drawing, which produces an ok result 8
        // pixels wide and recycles the scratch bitmap.
        new CanvasCopyListener(new Canvas(frame), frame, new Resolution(8, 4), null, null, new ArrayList(), a.mainHandler, a.bridge, "s3", scratch, rec,
                null, a.getWindow(), a.root, 8, 4).onPixelCopyFinished(PixelCopy.ERROR_SOURCE_NO_DATA);
        // Laying the root out at zero size makes copyWindow report failure.
        a.root.layout(0, 0, 0, 0);
        a.bridge.copyWindow(rec, "s4");
        // Waits up to 5 s for both results: the drawn fallback comes first, then the copyWindow
        // failure.
        for (int i = 0; i < 200 && got.size() < 2; i++) Thread.sleep(25);
        JSONObject drawn = (JSONObject) got.get(0);
        assertTrue(drawn.getBoolean("ok"));
        assertEquals(8, drawn.getInt("width"));
        assertTrue(scratch.isRecycled());
        assertFalse(((JSONObject) got.get(1)).getBoolean("ok"));
    }

    ViewGroup card(MainActivity a) {
        // The card is the overlay frame's first child; the result is null while no overlay is
        // shown.
        FrameLayout o = a.getConsentOverlay().overlay;
        return o == null ? null : (ViewGroup) o.getChildAt(0);
    }

    int shows() {
        // Number of automatic card shows, kept across resumes.
        return app.getSharedPreferences("brix-relaunch-permission", 0).getInt("autoShows", 0);
    }

    /**
     * Pausing and then resuming runs the resume check again; idling runs the UI work it posts.
     */
    void resumeAgain() {
        ctl.pause().resume();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void overlayCardShowsAtMostThreeTimesAndLeavesAfter180s() {
        // While permission is held, the card must not appear; permission is revoked before the
        // resumes.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = launch();
        assertNull(card(a));
        ShadowSettings.setCanDrawOverlays(false);
        // Each round: a resume shows the card and the count becomes n; a second resume while the
        // card is up does not count; the card is still there at 179 s and gone at 180 s. After
        // three shows, resuming shows nothing more.
        for (int n = 1; n <= 3; n++) {
            resumeAgain();
            ViewGroup card = card(a);
            assertNotNull(card);
            // The overlay must be the content view's second child, above the activity's own
            // layout.
            assertSame(a.getConsentOverlay().overlay, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(1));
            assertEquals(n, shows());
            resumeAgain();
            assertEquals(n, shows());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(179));
            assertNotNull(card(a));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(card(a));
        }
        resumeAgain();
        assertNull(card(a));
        assertEquals(3, shows());
    }

    ViewGroup buttons(MainActivity a) {
        ViewGroup card = card(a);
        // The button row is the card's last child; child 0 is allow and child 1 is skip.
        return (ViewGroup) card.getChildAt(card.getChildCount() - 1);
    }

    @Test
    public void overlayCardAllowOpensSettingsAndSkipStopsPrompts() {
        MainActivity a = launch();
        // Allow must open the overlay-permission settings for this package and remove the card.
        buttons(a).getChildAt(0).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
        assertNull(card(a));
        resumeAgain();
        // Skip removes the card and stores skipped, so the next resume shows nothing, leaving two
        // shows in total.
        buttons(a).getChildAt(1).performClick();
        assertNull(card(a));
        assertTrue(app.getSharedPreferences("brix-relaunch-permission", 0).getBoolean("skipped", false));
        resumeAgain();
        assertNull(card(a));
        assertEquals(2, shows());
    }
}
