/*
 * Turns the app into a full-screen player. onCreate picks the API base (a parsed override file
 * wins over the default), inlines the active bundle's page and wires the bridge's callbacks. It
 * then creates the WebView, queues boot work on one background thread, registers network, thermal
 * and system-event listeners, and posts the self-rescheduling watchdog tasks. rebuildWebView
 * reloads the page text and posts the rebuild to the main thread. Network callbacks reduce
 * capabilities to a connectivity kind under the activity's lock and forward only changes to the
 * page. onDestroy undoes each registration, allowing for ones that were never made.
 */
package com.elnonor.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import apk.install.ActivityCallable;
import apk.install.ActivityTask;
import apk.install.ApkInstallHelper;
import apk.install.AppConfig;
import apk.install.BridgeActionHandler;
import apk.install.BrixThreadFactory;
import apk.install.BundleAssets;
import apk.install.BundleInstaller;
import apk.install.ConnectivityState;
import apk.install.ConsentOverlay;
import apk.install.DiagnosticsPanel;
import apk.install.NetState;
import apk.install.Network2;
import apk.install.NetworkWatcher;
import apk.install.PlayerWebChromeClient;
import apk.install.PlayerWebViewClient;
import apk.install.RelaunchBackoff;
import apk.install.RenderWatchdog;
import apk.install.SignalEvent;
import apk.install.StoredValue;
import apk.install.SystemReceiver;
import apk.install.TaskRunnable;
import apk.install.ThermalListener;
import apk.install.UrlValidator;
import apk.install.VideoPlane;
import apk.install.WatchdogTask;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * The kiosk's one activity: a full-screen player WebView on a root FrameLayout, the JS bridge,
 * the optional video plane below the page, and the watchdogs and receivers that keep it alive.
 */
public class MainActivity extends Activity {
    /**
     * The fallback base, reached through AppConfig whenever no override value is parsed from
     * apibase.override.
     */
    public static final String DEFAULT_API_BASE = "https://api.player-service.example";
    /**
     * Static and volatile so other components and threads can read the foreground state; set in
     * onResume, cleared in onPause.
     */
    public static volatile boolean resumed;

    public FrameLayout root;
    public WebView webView;
    public BrixBridge bridge;
    public AppConfig appConfig;
    public String apiBase;
    public String pageHtml;
    public final Lazy videoPoster = LazyKt.lazy(new ApkInstallHelper(8));
    public final Handler mainHandler = (Handler) new ApkInstallHelper(0).invoke();
    /**
     * Extra page rotation in degrees, restored from the brix_boot preferences (default 0) and
     * applied by applyScreenRotation.
     */
    public int viewRotationDeg;
    /**
     * createWebView places the plane's SurfaceView under a transparent page only when this is true
     * and videoPlane is non-null.
     */
    public boolean videoPlaneEnabled;
    public VideoPlane videoPlane;
    public long renderedAt;
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    public volatile long lastActiveTime;
    public volatile long lastHeartbeatAt;
    public long lastRebuildAt;
    public boolean hasWindowFocus;
    public long backgroundSince;
    public volatile Network defaultNetwork;
    /**
     * Last capability triple; compared and replaced only inside the activity's monitor in
     * applyNetworkCapabilities, so repeated identical callbacks are dropped.
     */
    public volatile NetState netState;
    public volatile ConnectivityState connectivity;
    public NetworkWatcher networkWatcher;
    public ThermalListener thermalListener;
    public SystemReceiver systemReceiver;
    /**
     * Built on first use; onDestroy calls getConsentOverlay unconditionally, so it is created
     * there if nothing used it before.
     */
    public final Lazy consentOverlay = LazyKt.lazy(new ActivityCallable(this, 4));
    /**
     * onDestroy checks isInitialized first, so the panel is never built just to be dismissed.
     */
    public final Lazy diagnosticsPanel = LazyKt.lazy(new ActivityCallable(this, 5));

    public final ConsentOverlay getConsentOverlay() {
        return (ConsentOverlay) consentOverlay.getValue();
    }

    public final DiagnosticsPanel getDiagnosticsPanel() {
        return (DiagnosticsPanel) diagnosticsPanel.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        setContentView(root);
        viewRotationDeg = getSharedPreferences("brix_boot", Context.MODE_PRIVATE).getInt("viewRotationDeg", 0);
        appConfig = new AppConfig(DEFAULT_API_BASE, "", "");
        String override = null;
        try {
            File file = new File(getFilesDir(), "apibase.override");
            // A missing file, a null parse result, or any read or parse error all leave override
            // null.
            StoredValue stored = file.exists() ? UrlValidator.INSTANCE.parseStoredValue(FilesKt.readText(file, Charsets.UTF_8)) : null;
            if (stored != null) override = stored.value;
        } catch (Throwable ignored) {
        }
        // The same override is also handed to the boot task below, so that task sees whether
        // apiBase came from the file.
        apiBase = override != null ? override : appConfig.apiBase;
        // loadPage may roll back an unconfirmed bundle, so this runs before the WebView that shows
        // the page exists.
        pageHtml = loadPage();
        bridge = new BrixBridge(this);
        // The bridge callbacks are set before createWebView exposes the bridge to the page.
        bridge.clearCache = new ActivityCallable(this, 0);
        bridge.renderedMark = new ActivityCallable(this, 1);
        bridge.webViewShown = new ActivityCallable(this, 2);
        bridge.videoPlaneSwitch = new ActivityCallable(this, 3);
        bridge.reload = new ActivityCallable(this, 7);
        createWebView();

        // Network setup and the boot check of the override run off the UI thread, in order.
        ExecutorService boot = Executors.newSingleThreadExecutor(new BrixThreadFactory(2));
        // A single-thread executor runs tasks in submission order, so network setup precedes the
        // override check and any reboot task.
        boot.execute(new ActivityTask(this, 0));
        boot.execute(new TaskRunnable(this, apiBase, appConfig, override, 1));
        // A relaunch storm: more launches in the last 15 minutes than RelaunchBackoff allows
        // attempts, and no reboot in the last 24 h, escalates to a reboot (blocking, so not here).
        long now = System.currentTimeMillis();
        // Launch times within the last 15 minutes (900,000 ms) are read, this launch is appended
        // and the list saved, so each onCreate counts once.
        List<Long> launches = Network2.recentTimes(this, "reboot-launch-history", now, 15 * 60 * 1000L);
        launches.add(now);
        Network2.saveLongList(this, "reboot-launch-history", launches);
        // Example: were maxAttempts 5, five stored launches plus this one make 6 > 5, and with no
        // recent reboot the reboot task is queued.
        if (launches.size() > new RelaunchBackoff().maxAttempts && Network2.recentReboots(this, now).isEmpty()) {
            boot.execute(new ActivityTask(this, 8));
        }
        // Queued tasks still run; the executor just accepts no more, and its thread ends after the
        // last one.
        boot.shutdown();

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            networkWatcher = new NetworkWatcher(this, cm);
            cm.registerDefaultNetworkCallback(networkWatcher);
        } catch (Throwable t) {
            // A null watcher tells onDestroy there is nothing to unregister.
            networkWatcher = null;
            Log.w("BrixPlayer", "network callback not registered: " + t);
        }
        // Thermal status listeners exist only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                thermalListener = new ThermalListener(this);
                ((PowerManager) getSystemService(Context.POWER_SERVICE)).addThermalStatusListener(thermalListener);
            } catch (Throwable t) {
                thermalListener = null;
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction("android.intent.action.HDMI_PLUGGED");
        systemReceiver = new SystemReceiver(1);
        // From API 33 the flag overload is used, registering the receiver as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(systemReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(systemReceiver, filter);
        }

        // Every watchdog mode reschedules itself, so each is posted exactly once here.
        mainHandler.post(new WatchdogTask(this, 0));
        // Watchdog modes start at staggered delays: immediately, 5 s, 6 h, immediately and 15 s.
        mainHandler.postDelayed(new WatchdogTask(this, 1), 5000L);
        mainHandler.postDelayed(new WatchdogTask(this, 2), 6 * 60 * 60 * 1000L);
        mainHandler.post(new WatchdogTask(this, 3));
        mainHandler.postDelayed(new WatchdogTask(this, 4), 15000L);
    }

    /**
     * The player page after an unconfirmed bundle's rollback: index.html of the active bundle
     * slot, else the bundled asset, with the slot's (or the assets') player.js and styles in place
     * of their references.
     */
    public final String loadPage() {
        BundleInstaller bundles = new BundleInstaller(this);
        // Rollback happens before resolving, so the resolved URL reflects the slot left active
        // after it.
        bundles.rollbackIfUnconfirmed();
        String url = bundles.resolveActiveUrl();
        String dir = url.substring(0, url.length() - "index.html".length());
        BundleAssets assets = new BundleAssets(readBundled(dir + "dist/player.js"), readBundled(dir + "src/styles.css"));
        String page = readBundled(url);
        // An empty page is only logged; the replacements leave it empty.
        if (page.isEmpty()) Log.w("BrixPlayer", "player page unreadable: " + url);
        // Only these exact tag strings are replaced; a tag written any other way stays a reference
        // and its asset is not inlined.
        return page.replace("<script src=\"dist/player.js\"></script>", "<script>" + assets.playerJs + "</script>")
                .replace("<link rel=\"stylesheet\" href=\"src/styles.css\">", "<style>" + assets.styles + "</style>");
    }

    /** The text of a file:// or file:///android_asset/ URL; empty when missing. */
    public final String readBundled(String url) {
        try {
            if (url.startsWith("file:///android_asset/")) {
                try (InputStream in = getAssets().open(url.substring("file:///android_asset/".length()))) {
                    return new String(ByteStreamsKt.readBytes(in), Charsets.UTF_8);
                }
            }
            return FilesKt.readText(new File(url.substring("file://".length())), Charsets.UTF_8);
        } catch (Throwable t) {
            // Every failure, including a missing asset or file, yields "" instead of throwing.
            return "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Posted, so the task runs after onResume returns.
        mainHandler.post(new ActivityTask(this, 1));
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears every pending task on the main handler first, including the watchdogs, so none
        // runs against the destroyed WebView.
        mainHandler.removeCallbacksAndMessages(null);
        try {
            if (networkWatcher != null) ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkWatcher);
        } catch (Throwable ignored) {
        }
        try {
            if (thermalListener != null) ((PowerManager) getSystemService(Context.POWER_SERVICE)).removeThermalStatusListener(thermalListener);
        } catch (Throwable ignored) {
        }
        try {
            if (systemReceiver != null) unregisterReceiver(systemReceiver);
        } catch (Throwable ignored) {
        }
        getConsentOverlay().dismiss();
        if (diagnosticsPanel.isInitialized()) getDiagnosticsPanel().dismiss();
        if (videoPlane != null) videoPlane.release();
        destroyWebView();
        // Cleared only if the static still points at this activity's bridge, so a newer instance's
        // bridge survives.
        if (BrixBridge.current == bridge) BrixBridge.current = null;
        super.onDestroy();
    }

    public final void createWebView() {
        WebView wv = new WebView(this);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page may start media without a touch.
        settings.setMediaPlaybackRequiresUserGesture(false);
        wv.setWebViewClient(new PlayerWebViewClient(this));
        wv.setWebChromeClient(new PlayerWebChromeClient(this));
        // The render-process client exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) wv.setWebViewRenderProcessClient(new RenderWatchdog(this));
        // Exposed to page scripts as BrixBridge before loadUrl, so it is present on the first
        // load.
        wv.addJavascriptInterface(bridge, "BrixBridge");
        bridge.setEvalJs(new BridgeActionHandler(this, 0));
        // With the video plane on, its SurfaceView sits under a transparent page.
        if (videoPlaneEnabled && videoPlane != null) {
            SurfaceView plane = videoPlane.ensureSurfaceView();
            // Index 0 puts the plane under every other child; the parent check stops a rebuild
            // from adding it twice.
            if (plane.getParent() == null) root.addView(plane, 0);
            wv.setBackgroundColor(Color.TRANSPARENT);
        }
        // -1 is MATCH_PARENT for both dimensions.
        root.addView(wv, new FrameLayout.LayoutParams(-1, -1));
        webView = wv;
        // Runs after webView is assigned, since applyScreenRotation reads the field and returns
        // false on null.
        applyScreenRotation();
        wv.loadUrl(apiBase + "/__brixplayer/");
    }

    public final void destroyWebView() {
        WebView wv = webView;
        // The field is cleared first, so a second call returns early and nothing reaches a
        // destroyed view through it.
        webView = null;
        if (wv == null) return;
        ViewParent parent = wv.getParent();
        // Detached from the view tree before being destroyed.
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(wv);
        wv.stopLoading();
        wv.destroy();
    }

    /**
     * Turns the WebView by viewRotationDeg relative to the display's own rotation, at the swapped
     * size for quarter turns, centred on the screen.
     */
    public final boolean applyScreenRotation() {
        WebView wv = webView;
        if (wv == null) return false;
        try {
            FrameLayout.LayoutParams turned = Network2.turnedLayout(this, viewRotationDeg, wv);
            // The turned layout is computed on each call but used only when the WebView's own
            // rotation is non-zero; at 0 it fills the root.
            wv.setLayoutParams(wv.getRotation() == 0f ? new FrameLayout.LayoutParams(-1, -1) : turned);
            return true;
        } catch (Throwable t) {
            Log.w("BrixPlayer", "rotation not applied: " + t);
            return false;
        }
    }

    public void onThermalStatus(int status) {
        Log.i("BrixPlayer", "thermal status " + status);
        // The page's degrade hook is for critical heat and above.
        if (status >= PowerManager.THERMAL_STATUS_CRITICAL) mainHandler.post(new ActivityTask(this, 5));
    }

    public static void rebuildWebView(MainActivity activity, String reason) {
        // elapsedRealtime keeps the stamp unaffected by wall-clock changes.
        activity.lastRebuildAt = SystemClock.elapsedRealtime();
        Log.w("BrixPlayer", "rebuilding WebView: " + reason);
        try {
            // A reporting failure is ignored so it cannot stop the rebuild.
            Network2.reportIssue(activity.getApplicationContext(), "webview-rebuild", reason, "watchdog", null);
        } catch (Throwable ignored) {
        }
        // Posted, never inline: callers are callbacks of the WebView being replaced.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // The page text is reloaded on the caller's thread; only the WebView swap is posted.
            activity.pageHtml = activity.loadPage();
            activity.mainHandler.post(new ActivityTask(activity, 4));
        }
    }

    /** Called on the connectivity thread; only a changed state reaches the page. */
    public static void applyNetworkCapabilities(MainActivity activity, NetworkCapabilities caps) {
        // Null capabilities become an all-false state, which maps to OFFLINE.
        NetState state = caps == null ? new NetState(false, false, false)
                : new NetState(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
        ConnectivityState kind;
        synchronized (activity) {
            // The check and update sit in one synchronized block, so two concurrent callbacks with
            // the same state publish it only once.
            if (state.equals(activity.netState)) return;
            activity.netState = state;
            // Validated beats captive portal, which beats plain internet; e.g. internet plus
            // captive portal without validation gives CAPTIVE_PORTAL.
            kind = state.validated ? ConnectivityState.ONLINE_VALIDATED
                    : state.captivePortal ? ConnectivityState.CAPTIVE_PORTAL
                    : state.online ? ConnectivityState.ONLINE_UNVALIDATED : ConnectivityState.OFFLINE;
            activity.connectivity = kind;
        }
        // The reason is the kind in lower case with dashes, e.g. ONLINE_VALIDATED gives
        // "online-validated"; networkAvailable reflects only whether caps was non-null.
        SignalEvent event = new SignalEvent(kind, caps != null, kind.name().toLowerCase(Locale.ROOT).replace('_', '-'));
        Log.i("BrixPlayer", event.toString());
        // JSONObject.quote escapes the reason into a valid JSON string.
        String js = BrixBridge.eventScript("brix:network", "{\"reason\":" + JSONObject.quote(event.jsReason)
                + ",\"networkAvailable\":" + event.networkAvailable + "}");
        // The script is run from the UI thread, since this method is called on the connectivity
        // thread.
        activity.runOnUiThread(new tasks.TaskRunnable(6, activity, js));
    }
}
