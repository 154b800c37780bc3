/*
 * Drives a started player activity under Robolectric through its page-facing actions and checks
 * what they visibly change. Those actions cover the native video plane and its events,
 * orientation, brightness, thermal scripts, cache, rotation, Wi-Fi from managed configuration,
 * render-process recovery and relaunch-driven reboots. Each test starts the activity with
 * PlayerScreenTest's start helper and calls the page bridge returned by page(a). It then runs the
 * main looper with idle or idleFor so that posted work has landed before it asserts. Recovery and
 * escalation outcomes are read back from the app log file through Network2, so log assertions
 * depend on earlier steps having written their entries.
 */
package apk.install;

import android.app.Application;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elnonor.player.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static android.os.Looper.getMainLooper;
import static com.elnonor.player.PlayerScreenTest.page;
import static com.elnonor.player.PlayerScreenTest.parse;
import static com.elnonor.player.PlayerScreenTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityActionsTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks already due on the main looper without advancing the clock; anything an
     * action posts to the UI thread is only observable after this.
     */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Idles first so that a script posted to the WebView has been evaluated, then returns only the
     * most recent script, so earlier ones cannot be checked here.
     */
    String lastJs(MainActivity a) {
        idle();
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    /**
     * Joins the log file's lines with newlines so a test can search across all entries with a
     * single contains check.
     */
    String log() {
        return String.join("\n", Network2.readLines(Network2.logFile(app)));
    }

    @Test
    public void videoPlaneSwitchPlacesPlaneAndSendsEvents() throws Exception {
        MainActivity a = start().get();
        String url = "http://127.0.0.1:9/v.mp4";
        // Before the plane is in use, playVideo answers false, and the first useVideoPlane call
        // also answers false while switching the plane on; a later call answers true.
        assertFalse(page(a).playVideo("{\"id\":\"v0\",\"url\":\"" + url + "\"}"));
        assertFalse(page(a).useVideoPlane());
        idle();
        VideoPlane plane = a.videoPlane;
        assertTrue(a.videoPlaneEnabled);
        assertSame(plane, a.bridge.videoPlane);
        // The plane view is child 0 beneath the WebView at child 1, and the WebView background
        // color 0 is fully transparent.
        assertSame(plane.planeView, a.root.getChildAt(0));
        assertSame(a.webView, a.root.getChildAt(1));
        assertEquals(0, shadowOf(a.webView).getBackgroundColor());
        assertTrue(page(a).useVideoPlane());
        List<String> events = new ArrayList<>();
        Function1 page = a.bridge.getEvalJs();
        // Wraps the bridge's script sink so each event payload is recorded as "id state error" and
        // still passed on to the original sink; scripts that do not parse as event JSON are
        // skipped.
        a.bridge.setEvalJs(js -> {
            try {
                JSONObject d = parse((String) js);
                events.add(d.getString("id") + " " + d.getString("state") + " " + d.get("error"));
            } catch (Exception ignored) {
            }
            return page.invoke(js);
        });
        // Registers 1000 ms of media for this URL with Robolectric's player so that prepare
        // succeeds; the unknown.mp4 URL has no entry, which later drives the prepare error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A whitespace-only id makes startPlane return false and records no event, since the
        // recorded list later begins with v1.
        assertFalse(plane.startPlane(new JSONObject().put("id", " ").put("url", url)));
        // With w=100, h=50 and a quarter turn, the expected margins (screen width − 75, and 25)
        // equal a right-edge, top-edge placement of the rotated 50×100 box, shifted by (100 − 50)
        // / 2 = 25 on each axis.
        assertTrue(page(a).playVideo(new JSONObject().put("id", "v1").put("url", url).put("rotation", 90).put("w", 100).put("h", 50).toString()));
        // Advances 100 ms so that the posted prepare and start run; the player must then be
        // STARTED.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(plane.mediaPlayer).getState());
        SurfaceView view = plane.planeView;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(0, view.getVisibility());
        assertEquals(90f, view.getRotation(), 0f);
        assertEquals(100, view.getWidth());
        assertEquals(a.getResources().getDisplayMetrics().widthPixels - 75, lp.leftMargin);
        assertEquals(25, lp.topMargin);
        // Fires completion and then error on the same player; together with the v2 attempt this
        // yields the ordered event list checked below.
        shadowOf(plane.mediaPlayer).invokeCompletionListener();
        shadowOf(plane.mediaPlayer).invokeErrorListener(1, -1004);
        assertTrue(plane.startPlane(new JSONObject().put("id", "v2").put("url", "http://127.0.0.1:9/unknown.mp4")));
        idle();
        // The four v1 events arrive as ready, playing, ended, error, with the error carrying
        // what=1 and extra=-1004; for v2 only the message prefix is fixed.
        assertEquals("[v1 ready null, v1 playing null, v1 ended null, v1 error decoder error what=1 extra=-1004]", events.subList(0, 4).toString());
        assertTrue(events.get(4).startsWith("v2 error could not prepare: "));
    }

    @Test
    public void orientationThermalSettingsScriptCacheMarkAndReload() throws Exception {
        MainActivity a = start().get();
        page(a).setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // BridgeActionHandler built with 0 evaluates its argument as a script in the WebView.
        new BridgeActionHandler(a, 0).invoke("x=1");
        assertEquals("x=1", lastJs(a));
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // An ActivityAction for SEVERE while the status is SEVERE sends no new script. Changing
        // only the shadow status to CRITICAL then produces the degrade call with the value 4
        // (THERMAL_STATUS_CRITICAL), without any explicit call.
        new ActivityAction(a, PowerManager.THERMAL_STATUS_SEVERE, 1).run();
        assertEquals("x=1", lastJs(a));
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        assertEquals("window.__brixThermalDegrade && window.__brixThermalDegrade(4)", lastJs(a));
        // 51 maps to 51 / 255 = 0.2 of screenBrightness, while −1 is kept as −1, the platform
        // value for following the system setting.
        page(a).setBrightness(51);
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        page(a).setBrightness(-1);
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
        page(a).clearCache();
        idle();
        assertTrue(shadowOf(a.webView).didClearCacheIncludeDiskFiles());
        // rendered stamps renderedAt and writes the same value as text into the kiosk-rendered
        // file.
        page(a).rendered();
        assertTrue(a.renderedAt > 0);
        assertEquals(String.valueOf(a.renderedAt), FilesKt.readText(new File(a.getFilesDir(), "kiosk-rendered"), StandardCharsets.UTF_8));
        assertTrue(page(a).isWebViewShown());
        page(a).showDiagnostics();
        assertTrue(a.getDiagnosticsPanel().dialog.isShowing());
        WebView old = a.webView;
        // reload replaces the WebView object instead of reloading the old instance.
        page(a).reload();
        assertNotSame(old, a.webView);
    }

    @Test
    public void pageRotationTurnsByQuarterTurnsOnlyAndOutlivesReload() throws Exception {
        MainActivity a = start().get();
        // 450 becomes 90 (450 mod 360), and ActivityCallable with 6 reads it back. A value that is
        // not a quarter turn, such as 30, is ignored. The stored viewRotationDeg is reapplied to
        // the new WebView after reload.
        page(a).setRotation(450);
        assertEquals(90f, a.webView.getRotation(), 0f);
        assertEquals(90, new ActivityCallable(a, 6).invoke());
        page(a).setRotation(30);
        assertEquals(90f, a.webView.getRotation(), 0f);
        assertEquals(90, app.getSharedPreferences("brix_boot", 0).getInt("viewRotationDeg", 0));
        page(a).reload();
        idle();
        assertEquals(90f, a.webView.getRotation(), 0f);
    }

    @Test
    public void wifiJoinFromManagedConfig() {
        Bundle cfg = new Bundle();
        // The padded SSID is stored trimmed and wrapped in quotes, the WifiConfiguration form;
        // Wi-Fi, switched off beforehand, is found on after start.
        cfg.putString("wifiSsid", " Lobby ");
        cfg.putString("wifiPassphrase", "secret");
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(cfg);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        MainActivity a = start().get();
        WifiConfiguration wc = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Lobby\"", wc.SSID);
        assertEquals("\"secret\"", wc.preSharedKey);
        assertTrue(wifi.isWifiEnabled());
        // BridgeActionHandler with 3 adds a network: "Hall" with a null second field is configured
        // open (KeyMgmt.NONE) and answers true, while an empty SSID answers false.
        assertEquals(true, new BridgeActionHandler(a, 3).invoke(new InstallConfig("Hall", null, "WPA2")));
        assertTrue(wifi.getConfiguredNetworks().get(1).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(false, new BridgeActionHandler(a, 3).invoke(new InstallConfig("", "x", null)));
    }

    @Test
    public void renderLossFreezeAndDeathRebuildThePlayer() {
        MainActivity a = start().get();
        WebView w = a.webView;
        int gone = InstallCounters.renderProcessGone.get();
        // Returning true reports the lost renderer as handled; after idle the WebView is a new
        // instance loading the player path under the default API base, and the counter rises by
        // exactly one.
        assertTrue(shadowOf(w).getWebViewClient().onRenderProcessGone(w, null));
        idle();
        assertNotSame(w, w = a.webView);
        assertEquals(gone + 1, InstallCounters.renderProcessGone.get());
        assertEquals(MainActivity.DEFAULT_API_BASE + "/__brixplayer/", shadowOf(w).getLastLoadedUrl());
        // The view is kept after unresponsive reports at 0 s and 9 s, and is replaced after a
        // report at 10 s.
        RenderWatchdog rw = new RenderWatchdog(a);
        rw.onRenderProcessUnresponsive(w, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        rw.onRenderProcessUnresponsive(w, null);
        idle();
        assertSame(w, a.webView);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        rw.onRenderProcessUnresponsive(w, null);
        idle();
        assertNotSame(w, w = a.webView);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16));
        // A lastActiveTime 15,001 ms in the past makes WatchdogTask with 1 rebuild the view and
        // reset lastActiveTime to 0.
        a.lastActiveTime = SystemClock.elapsedRealtime() - 15_001L;
        new WatchdogTask(a, 1).run();
        idle();
        assertNotSame(w, w = a.webView);
        assertEquals(0L, a.lastActiveTime);
        // heartbeat stores the current elapsedRealtime; the view survives 45 s after it but is
        // replaced by 75 s.
        page(a).heartbeat();
        assertEquals(SystemClock.elapsedRealtime(), a.lastHeartbeatAt);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertSame(w, a.webView);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotSame(w, a.webView);
        String log = log();
        // Each of the four rebuild paths must have logged its own reason text.
        for (String why : new String[]{"render-process-gone", "render-unresponsive", "render-frozen", "render-dead"}) {
            assertTrue(why, log.contains("\"msg\":\"" + why));
        }
    }

    @Test
    public void relaunchStormEscalatesToOneRebootElseReportsNoPath() throws Exception {
        // Three launches are recorded in reboot-launch-history without a reboot; the fourth causes
        // exactly one reboot, written to reboot-history, and deletes the launch file.
        File launches = new File(app.getFilesDir(), "reboot-launch-history"), reboots = new File(app.getFilesDir(), "reboot-history");
        for (int i = 0; i < 3; i++) start();
        Thread.sleep(300);
        assertEquals(0, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        assertEquals(3, FilesKt.readLines(launches, StandardCharsets.UTF_8).size());
        MainActivity a = start().get();
        // Polls up to 400 × 25 ms = 10 s for reboot-history to appear, because it does not yet
        // exist when start returns.
        for (int i = 0; i < 400 && !reboots.exists(); i++) Thread.sleep(25);
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        assertFalse(launches.exists());
        // Four more launches after that reboot do not reboot again, and reboot-history still holds
        // one line.
        for (int i = 0; i < 4; i++) start();
        Thread.sleep(300);
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        assertEquals(1, FilesKt.readLines(reboots, StandardCharsets.UTF_8).size());
        assertFalse(log().contains("reboot-escalation-unavailable"));
        // With the bridge removed, ActivityTask with 8 logs reboot-escalation-unavailable, which
        // the escalation above never logged.
        a.bridge = null;
        new ActivityTask(a, 8).run();
        assertTrue(log().contains("reboot-escalation-unavailable"));
    }
}
