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
import java.net.InetAddress;
import java.net.ServerSocket;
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
import static com.elnonor.player.PlayerScreenTest.parse;
import static com.elnonor.player.PlayerScreenTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityActionsTest {
    final Application app = RuntimeEnvironment.getApplication();

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    String lastJs(MainActivity a) {
        idle();
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    String log() {
        return String.join("\n", Network2.readLines(Network2.logFile(app)));
    }

    static String closedBase() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    @Test
    public void videoPlaneSwitchPlacesPlaneAndSendsEvents() throws Exception {
        MainActivity a = start().get();
        assertEquals(false, new ActivityCallable(a, 3).invoke());
        idle();
        VideoPlane plane = a.mirrorPlane;
        assertTrue(a.videoPlaneEnabled);
        assertSame(plane, a.bridge.videoPlane);
        assertSame(plane.planeView, a.root.getChildAt(0));
        assertSame(a.webView, a.root.getChildAt(1));
        assertEquals(0, shadowOf(a.webView).getBackgroundColor());
        assertEquals(true, new ActivityCallable(a, 3).invoke());
        List<String> events = new ArrayList<>();
        Function1 page = a.bridge.getEvalJs();
        a.bridge.setEvalJs(js -> {
            try {
                JSONObject d = parse((String) js);
                events.add(d.getString("id") + " " + d.getString("state") + " " + d.get("error"));
            } catch (Exception ignored) {
            }
            return page.invoke(js);
        });
        String url = "http://127.0.0.1:9/v.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertFalse(plane.startPlane(new JSONObject().put("id", " ").put("url", url)));
        assertTrue(plane.startPlane(new JSONObject().put("id", "v1").put("url", url).put("rotation", 90).put("w", 100).put("h", 50)));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(plane.mediaPlayer).getState());
        SurfaceView view = plane.planeView;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(0, view.getVisibility());
        assertEquals(90f, view.getRotation(), 0f);
        assertEquals(100, view.getWidth());
        assertEquals(a.getResources().getDisplayMetrics().widthPixels - 75, lp.leftMargin);
        assertEquals(25, lp.topMargin);
        shadowOf(plane.mediaPlayer).invokeCompletionListener();
        shadowOf(plane.mediaPlayer).invokeErrorListener(1, -1004);
        assertTrue(plane.startPlane(new JSONObject().put("id", "v2").put("url", "http://127.0.0.1:9/unknown.mp4")));
        idle();
        assertEquals("[v1 ready null, v1 playing null, v1 ended null, v1 error decoder error what=1 extra=-1004]", events.subList(0, 4).toString());
        assertTrue(events.get(4).startsWith("v2 error could not prepare: "));
    }

    @Test
    public void orientationThermalSettingsScriptCacheMarkAndRotation() throws Exception {
        MainActivity a = start().get();
        new ActivityAction(a, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 0).run();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        new BridgeActionHandler(a, 0).invoke("x=1");
        assertEquals("x=1", lastJs(a));
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        new ActivityAction(a, PowerManager.THERMAL_STATUS_SEVERE, 1).run();
        assertEquals("x=1", lastJs(a));
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        assertEquals("window.__brixThermalDegrade && window.__brixThermalDegrade(4)", lastJs(a));
        new ActivityAction(a, 51, 2).run();
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        new ActivityAction(a, -1, 2).run();
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
        new ActivityCallable(a, 0).invoke();
        idle();
        assertTrue(shadowOf(a.webView).didClearCacheIncludeDiskFiles());
        new ActivityCallable(a, 1).invoke();
        assertTrue(a.renderedAt > 0);
        assertEquals(String.valueOf(a.renderedAt), FilesKt.readText(new File(a.getFilesDir(), "kiosk-rendered"), StandardCharsets.UTF_8));
        assertEquals(true, new ActivityCallable(a, 2).invoke());
        assertEquals(true, new BridgeActionHandler(a, 2).invoke(-90));
        assertEquals(270f, a.webView.getRotation(), 0f);
        assertEquals(270, new ActivityCallable(a, 6).invoke());
        assertEquals(false, new BridgeActionHandler(a, 2).invoke(45));
        assertEquals(270, app.getSharedPreferences("brix_boot", 0).getInt("viewRotationDeg", 0));
        WebView old = a.webView;
        new ActivityCallable(a, 7).invoke();
        assertNotSame(old, a.webView);
        assertEquals(270f, a.webView.getRotation(), 0f);
    }

    @Test
    public void wifiJoinFromManagedConfig() {
        Bundle cfg = new Bundle();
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
        assertEquals(true, new BridgeActionHandler(a, 3).invoke(new InstallConfig("Hall", null, "WPA2")));
        assertTrue(wifi.getConfiguredNetworks().get(1).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(false, new BridgeActionHandler(a, 3).invoke(new InstallConfig("", "x", null)));
    }

    @Test
    public void renderLossFreezeAndDeathRebuildThePlayer() {
        MainActivity a = start().get();
        WebView w = a.webView;
        int gone = InstallCounters.pending.get();
        assertTrue(shadowOf(w).getWebViewClient().onRenderProcessGone(w, null));
        idle();
        assertNotSame(w, w = a.webView);
        assertEquals(gone + 1, InstallCounters.pending.get());
        assertEquals(MainActivity.DEFAULT_API_BASE + "/__brixplayer/", shadowOf(w).getLastLoadedUrl());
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
        a.lastActiveTime = SystemClock.elapsedRealtime() - 15_001L;
        new WatchdogTask(a, 1).run();
        idle();
        assertNotSame(w, w = a.webView);
        assertEquals(0L, a.lastActiveTime);
        a.lastHeartbeatAt = SystemClock.elapsedRealtime();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertSame(w, a.webView);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotSame(w, a.webView);
        String log = log();
        for (String why : new String[]{"render-process-gone", "render-unresponsive", "render-frozen", "render-dead"}) {
            assertTrue(why, log.contains("\"msg\":\"" + why));
        }
    }

    @Test
    public void rebootEscalationRecordsRebootOrReportsNoPath() throws Exception {
        MainActivity a = start().get();
        a.apiBase = closedBase();
        File launches = new File(a.getFilesDir(), "reboot-launch-history");
        FilesKt.writeText(launches, "1", StandardCharsets.UTF_8);
        new ActivityTask(a, 8).run();
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        assertFalse(launches.exists());
        assertEquals(1, FilesKt.readLines(new File(a.getFilesDir(), "reboot-history"), StandardCharsets.UTF_8).size());
        assertFalse(log().contains("reboot-escalation-unavailable"));
        a.bridge = null;
        new ActivityTask(a, 8).run();
        assertTrue(log().contains("reboot-escalation-unavailable"));
    }
}
