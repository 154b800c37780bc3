/*
 * Serves the player page as its JavaScript interface: page calls arrive on a WebView background
 * thread and are forwarded to the activity's Function0 hooks or posted to the UI thread. A capture
 * runs as a chain of callbacks. With consent it goes through fullShots. Otherwise copyWindow
 * copies the video plane's SurfaceView, which the window copy cannot see, then copyView copies the
 * window and composite puts the plane pixels beneath the page. Results reach deliver on the single
 * encoder thread, where they are JPEG-encoded into JSON, and reply passes that JSON to evalJs as a
 * page event. The static current holds the latest bridge for the status, config, network and
 * device readers.
 */
package com.elnonor.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import apk.install.ActivityAction;
import apk.install.ActivityCallable;
import apk.install.BitmapCopyListener;
import apk.install.BridgeActionHandler;
import apk.install.BrixThreadFactory;
import apk.install.BundleInstaller;
import apk.install.CallbackAdapter;
import apk.install.CallbackDispatcher;
import apk.install.CanvasCopyListener;
import apk.install.CopyPlan;
import apk.install.DispatchFunction;
import apk.install.FullScreenMode;
import apk.install.ImageStats;
import apk.install.InstallConfig;
import apk.install.InstallCounters;
import apk.install.NetState;
import apk.install.Network2;
import apk.install.Resolution;
import apk.install.ShotFrame;
import apk.install.SnapshotCopyListener;
import apk.install.VideoPlane;
import apk.install.WindowCopyTask;

import app.kiosk.support.KioskSupport;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.TaskRunnable;

/**
 * The player page's JavaScript interface (the activity's actions, the video plane, the heartbeat,
 * capture consent, the diagnostics panel and capture) and the activity's status and capture hub.
 * A capture answers with a 'brix:capture' event: the full-screen frame when screen-capture
 * consent is held, else a PixelCopy of the player window with the video plane composited under
 * it, else the drawn views.
 */
public final class BrixBridge {
    /**
     * Set by each constructor call, so the newest bridge replaces any earlier one. volatile lets
     * the static readers on other threads see the latest bridge; while it is unset they return
     * null.
     */
    public static volatile BrixBridge current;
    /**
     * A single thread runs the encode jobs queued by onShotFrameCopied in submission order, which
     * keeps JPEG compression off the UI thread.
     */
    public static final ExecutorService encoder = Executors.newSingleThreadExecutor(new BrixThreadFactory(1));

    public final MainActivity activity;
    /**
     * Dispatcher for full-screen captures, built on the activity's ActivityCallable mode 8;
     * capture uses it only while projection data is held.
     */
    public final CallbackDispatcher fullShots;
    /**
     * Runs a script in the page. While it is null, reply drops results.
     */
    public volatile Function1 evalJs;
    /**
     * Null until setVideoPlane. Readers copy it into a local first, so one call sees a single
     * value.
     */
    public volatile VideoPlane videoPlane;
    /** ActivityCallable modes 0, 1, 2, 3 and 7, handed on by MainActivity. */
    public Function0 clearCache;
    /**
     * These hooks are invoked without null checks, so MainActivity must assign them before the
     * page can call clearCache, rendered, isWebViewShown, useVideoPlane or reload.
     */
    public Function0 renderedMark;
    public Function0 webViewShown;
    public Function0 videoPlaneSwitch;
    public Function0 reload;

    public BrixBridge(MainActivity activity) {
        this.activity = activity;
        // The constructor publishes this as current, possibly before the activity has set the
        // hooks.
        this.fullShots = new CallbackDispatcher(new ActivityCallable(activity, 8));
        current = this;
    }

    public Function1 getEvalJs() {
        return evalJs;
    }

    public void setEvalJs(Function1 evalJs) {
        this.evalJs = evalJs;
    }

    /** The script that sends the page a CustomEvent with the given JSON as its detail. */
    public static String eventScript(String name, String detailJson) {
        // The name goes into the script raw and must contain no quote. The detail becomes a JS
        // string literal through JSONObject.quote and is read back with JSON.parse, so quotes
        // inside the JSON cannot break the script. Any error in the page, such as a parse failure,
        // is swallowed by the try.
        return "(function(){try{window.dispatchEvent(new CustomEvent('" + name + "',{detail:JSON.parse("
                + JSONObject.quote(detailJson) + ")}));}catch(e){}})()";
    }

    public void setVideoPlane(VideoPlane plane) {
        this.videoPlane = plane;
    }

    /** Blocks the caller while the reboot path (up to 4 s of server notice) runs on a worker. */
    public Object rebootDeviceInternal() throws Exception {
        // A queue of capacity one. TaskRunnable kind 2 receives it, and take() blocks until
        // something is put, then returns that element.
        ArrayBlockingQueue answer = new ArrayBlockingQueue(1);
        // A daemon thread, so this worker does not keep the process alive.
        newWorkerThread(new TaskRunnable(2, activity, answer)).start();
        return answer.take();
    }

    /** Joins the configured Wi-Fi network; true when already on it or when the join started. */
    public Object joinWifiNow(InstallConfig cfg) {
        // A null or empty SSID refuses at once, before WifiManager is touched.
        if (cfg.ssid == null || cfg.ssid.isEmpty()) return Boolean.FALSE;
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiInfo.getSSID reports a named network wrapped in double quotes, so the check and the
        // new configuration both use that form; ssid Lobby becomes "Lobby".
        String quoted = '"' + cfg.ssid + '"';
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null && quoted.equals(info.getSSID())) return Boolean.TRUE;
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = quoted;
        // Upper-cased with Locale.ROOT so "wep" and "WEP" match. Null becomes empty, which falls
        // to the pre-shared-key branch when a passphrase exists.
        String security = cfg.security == null ? "" : cfg.security.toUpperCase(Locale.ROOT);
        // An empty passphrase makes the network open whatever the security text says; for example,
        // passphrase "" with security WPA2 gives KeyMgmt.NONE.
        if (cfg.passphrase == null || cfg.passphrase.isEmpty() || security.equals("OPEN") || security.equals("NONE")) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (security.equals("WEP")) {
            // A quoted WEP key is read as ASCII text. WEP uses no key management, hence NONE.
            wc.wepKeys[0] = '"' + cfg.passphrase + '"';
            wc.wepTxKeyIndex = 0;
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            // Any other security text, including empty, uses the passphrase as a quoted ASCII WPA
            // key.
            wc.preSharedKey = '"' + cfg.passphrase + '"';
        }
        if (!wifi.isWifiEnabled()) wifi.setWifiEnabled(true);
        int id = wifi.addNetwork(wc);
        // addNetwork returns -1 when refused; the && then skips enableNetwork. Passing true to
        // enableNetwork disables the other saved networks so this one is chosen.
        boolean joined = id != -1 && wifi.enableNetwork(id, true);
        Log.i("BrixWifi", "join " + cfg.ssid + " (" + security + "): " + (joined ? "started" : "refused"));
        // true means only that the join was started, not that the device is connected.
        return joined;
    }

    @JavascriptInterface
    public void capture(String sessionId) {
        // The adapter the whole capture chain passes its result to.
        Function1 reply = new CallbackAdapter(1, this);
        // Projection data means consent is held. Otherwise the copy is posted to the UI thread,
        // because copyWindow reads view geometry and this method runs on a WebView background
        // thread.
        if (Network2.projectionData != null) {
            fullShots.request(new DispatchFunction(reply, this, sessionId, 0));
        } else {
            activity.runOnUiThread(new WindowCopyTask(this, reply, sessionId, null, 0));
        }
    }

    @JavascriptInterface
    public void clearCache() {
        clearCache.invoke();
    }

    /** The rendered mark; a rendered page also confirms the active player bundle. */
    @JavascriptInterface
    public void rendered() {
        renderedMark.invoke();
        // Runs on every rendered call, not only the first.
        new BundleInstaller(activity).confirmActive();
    }

    @JavascriptInterface
    public boolean isWebViewShown() {
        // Unboxing throws if the hook returns null or a non-Boolean.
        return (Boolean) webViewShown.invoke();
    }

    @JavascriptInterface
    public boolean useVideoPlane() {
        return (Boolean) videoPlaneSwitch.invoke();
    }

    @JavascriptInterface
    public void reload() {
        reload.invoke();
    }

    @JavascriptInterface
    public void setOrientation(int orientation) {
        // Window changes must run on the UI thread, so the value is posted as ActivityAction mode
        // 0.
        activity.runOnUiThread(new ActivityAction(activity, orientation, 0));
    }

    @JavascriptInterface
    public void setBrightness(int value) {
        activity.runOnUiThread(new ActivityAction(activity, value, 2));
    }

    /** Turns the player by a quarter-turn angle in degrees; other angles are refused. */
    @JavascriptInterface
    public void setRotation(int degrees) {
        activity.runOnUiThread(new TaskRunnable(5, new BridgeActionHandler(activity, 2), degrees));
    }

    /** Plays on the video plane; false while no plane is set. */
    @JavascriptInterface
    public boolean playVideo(String optionsJson) throws JSONException {
        VideoPlane plane = videoPlane;
        // With no plane, && returns false before the JSON is parsed, so malformed options throw
        // JSONException only while a plane is set.
        return plane != null && plane.startPlane(new JSONObject(optionsJson));
    }

    @JavascriptInterface
    public void heartbeat() {
        // elapsedRealtime counts from boot and ignores wall-clock changes; currentStatus reports
        // this value.
        activity.lastHeartbeatAt = SystemClock.elapsedRealtime();
    }

    @JavascriptInterface
    public void requestCaptureConsent() {
        activity.startActivity(new Intent(activity, MediaProjectionConsentActivity.class));
    }

    @JavascriptInterface
    public void showDiagnostics() {
        // The panel is fetched on the calling thread and shown by TaskRunnable kind 1 on the UI
        // thread.
        activity.runOnUiThread(new TaskRunnable(1, activity.getDiagnosticsPanel(), null));
    }

    /**
     * Turns result's JSON text into a brix:capture event. It sends nothing while either the
     * evaluator or the WebView is missing, and it logs failures instead of throwing them into the
     * capture thread.
     */
    public Object reply(Object result) {
        Function1 js = evalJs;
        try {
            if (js != null && activity.webView != null) {
                js.invoke(eventScript("brix:capture", result.toString()));
            }
        } catch (Throwable t) {
            Log.w("BrixCapture", "capture reply not sent: " + t);
        }
        return Unit.INSTANCE;
    }

    /** UI thread: copies the video plane first (if shown), then the window. */
    public void copyWindow(Function1 reply, String sessionId) {
        View view = activity.root;
        // A missing or zero-sized root yields null through DispatchFunction kind 2, the route
        // drawView also uses.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            new DispatchFunction(reply, this, sessionId, 2).invoke(null);
            return;
        }
        // Collects (bitmap, x, y) Triples of plane pixels for composite.
        List pending = new ArrayList();
        VideoPlane plane = videoPlane;
        SurfaceView surface = plane != null ? plane.planeView : null;
        // A SurfaceView renders to its own surface, which a window copy leaves out. The plane is
        // therefore copied separately when it is visible and has a size, on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26 && surface != null && surface.getVisibility() == View.VISIBLE && surface.getWidth() > 0 && surface.getHeight() > 0) {
            // Sized to the surface as laid out, before any view rotation.
            Bitmap copy = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
            try {
                // The tag text lets onBitmapCopyFinished find the plane again to read its
                // rotation. getTop and getLeft are relative to the plane's parent and are passed
                // in that order, matching the y and x parameters there.
                PixelCopy.request(surface, copy, new BitmapCopyListener(this, String.valueOf(surface.getTag()), copy,
                        new WindowCopyTask(this, reply, sessionId, pending, 0), surface.getTop(), surface.getLeft()), activity.mainHandler);
                // The listener's WindowCopyTask continues with copyView once the plane copy ends.
                return;
            } catch (Throwable t) {
                // If the request cannot start, the window is copied without the plane.
                Log.w("BrixCapture", "plane copy not started: " + t);
            }
        }
        copyView(reply, sessionId, pending);
    }

    /**
     * Direct copy of the root view's area when a display mode covers it, else a scaled copy; below
     * API 26, a drawing.
     */
    public void copyView(Function1 reply, String sessionId, List pending) {
        View view = activity.root;
        // The frame is sized to the root view; the copy methods below all fill this bitmap.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // PixelCopy of a Window needs API 26, so older devices draw the view instead.
        if (Build.VERSION.SDK_INT < 26) {
            drawView(view, frame, canvas, pending, reply, this, sessionId);
            return;
        }
        Window window = activity.getWindow();
        Handler handler = activity.mainHandler;
        int w = frame.getWidth();
        int h = frame.getHeight();
        // The root's top-left in window coordinates, which positions the copy rectangle.
        int[] at = new int[2];
        try {
            view.getLocationInWindow(at);
            CopyPlan plan = KioskSupport.planCopy(w, h, displayModes());
            if (!plan.noModeFits) {
                // Copies exactly the root's rectangle of the window into frame at full size.
                PixelCopy.request(window, new Rect(at[0], at[1], at[0] + w, at[1] + h), frame,
                        new SnapshotCopyListener(null, pending, handler, null, this, sessionId, frame, reply, plan, window, view, at[0], at[1], canvas), handler);
            } else {
                // Otherwise the whole window is copied into a scratch bitmap of the first planned
                // mode, or of the view's own size when the plan lists no modes; CanvasCopyListener
                // then scales it into frame.
                Resolution renderer = plan.modes.isEmpty() ? new Resolution(w, h) : plan.modes.get(0);
                Bitmap scratch = Bitmap.createBitmap(renderer.width, renderer.height, Bitmap.Config.ARGB_8888);
                PixelCopy.request(window, scratch,
                        new CanvasCopyListener(canvas, frame, renderer, null, null, pending, handler, this, sessionId, scratch, reply, plan, window, view, w, h), handler);
            }
        } catch (Throwable t) {
            // Any throw while starting a copy, such as from an invalid rectangle, falls back to
            // drawing the view.
            Log.w("BrixCapture", "window copy not started: " + t);
            drawView(view, frame, canvas, pending, reply, this, sessionId);
        }
    }

    public ArrayList<Resolution> displayModes() {
        ArrayList<Resolution> modes = new ArrayList<>();
        // Physical pixel sizes in the order the display reports them; modes that differ only in
        // refresh rate give equal entries.
        for (Display.Mode m : activity.getWindowManager().getDefaultDisplay().getSupportedModes()) {
            modes.add(new Resolution(m.getPhysicalWidth(), m.getPhysicalHeight()));
        }
        return modes;
    }

    /** Encodes the frame with its statistics and hands the result to reply; null reports a failure. */
    public Object deliver(Function1 reply, String sessionId, ShotFrame frame) {
        JSONObject result = new JSONObject();
        try {
            // A null frame yields just {"sessionId", "ok": false}.
            result.put("sessionId", sessionId).put("ok", frame != null);
            if (frame != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG at quality 85, sent as a base64 data URL with no line breaks. A 1920x1080
                // frame reports width 1920 and height 1080 next to its mode tag.
                frame.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                ImageStats stats = KioskSupport.computeFrameStats(frame.bitmap);
                result.put("mode", frame.mode.tag).put("width", frame.bitmap.getWidth()).put("height", frame.bitmap.getHeight())
                        .put("stats", stats == null ? JSONObject.NULL : new JSONObject(KioskSupport.imageStatsJson(stats)))
                        .put("image", "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            }
        } catch (Throwable t) {
            // Any failure replaces the partial result with an error object whose ok is false.
            result = json("sessionId", sessionId, "ok", false, "error", String.valueOf(t));
        }
        // Returns whatever reply returns.
        return reply.invoke(result);
    }

    /** Full-screen result (brix-fullshot thread); without a frame the window copy runs instead. */
    public static Object onShotFrame(Function1 reply, BrixBridge bridge, String sessionId, ShotFrame frame) {
        if (frame == null) {
            // The fallback reuses the same reply and sessionId, so the page still receives one
            // answer for the session.
            bridge.activity.runOnUiThread(new WindowCopyTask(bridge, reply, sessionId, null, 0));
            return Unit.INSTANCE;
        }
        return bridge.deliver(reply, sessionId, frame);
    }

    public static Object onShotFrameCopied(Function1 reply, BrixBridge bridge, String sessionId, ShotFrame frame) {
        // Moves encoding to the encoder thread as WindowCopyTask kind 1, whose run calls deliver.
        encoder.execute(new WindowCopyTask(bridge, reply, sessionId, frame, 1));
        return Unit.INSTANCE;
    }

    public static Object onShotFrameDrawn(Function1 reply, BrixBridge bridge, String sessionId, ShotFrame frame) {
        return onShotFrameCopied(reply, bridge, sessionId, frame);
    }

    /** Hands the plane's pixels, turned as the plane is turned, with their place in the frame. */
    public static void onBitmapCopyFinished(BrixBridge bridge, String tag, Bitmap bitmap, Function1 callback, int y, int x, int result) {
        // Stays null when the copy failed. The callback still runs, so the capture goes on without
        // the plane.
        Triple placed = null;
        if (result == PixelCopy.SUCCESS) {
            View plane = bridge.activity.root.findViewWithTag(tag);
            // If no view has the tag, rotation 0 is assumed.
            float rotation = plane != null ? plane.getRotation() : 0f;
            if (rotation == 0f) {
                placed = new Triple(bitmap, x, y);
            } else {
                Matrix m = new Matrix();
                m.setRotate(rotation);
                Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                // Turning changes the bitmap's bounds, so the offset keeps its centre in place. A
                // 1920x1080 plane at 90° becomes 1080x1920: x moves by (1920-1080)/2 = 420 and y
                // by (1080-1920)/2 = -420.
                placed = new Triple(turned, x + (bitmap.getWidth() - turned.getWidth()) / 2, y + (bitmap.getHeight() - turned.getHeight()) / 2);
            }
        }
        callback.invoke(placed);
    }

    public static void onSnapshotCopyFinished(Object host, Object observer, List pending, Handler handler, BrixBridge bridge, String sessionId, Bitmap frame, Function1 reply, CopyPlan plan, Window window, View view, int left, int top, Canvas canvas, int result) {
        if (result != PixelCopy.SUCCESS) {
            // A failed window copy falls back to drawing the view into the same frame.
            drawView(view, frame, canvas, pending, reply, bridge, sessionId);
            return;
        }
        composite(canvas, pending);
        new DispatchFunction(reply, bridge, sessionId, 1).invoke(new ShotFrame(frame, FullScreenMode.WEBVIEW));
    }

    public static void onCanvasCopyFinished(Canvas canvas, Bitmap frame, Resolution renderer, Object target, Object observer, List pending, Handler handler, BrixBridge bridge, String sessionId, Bitmap scratchBitmap, Function1 reply, CopyPlan plan, Window window, View view, int width, int height, int result) {
        if (result != PixelCopy.SUCCESS) {
            // The scratch bitmap is recycled on both paths once it is no longer needed.
            scratchBitmap.recycle();
            drawView(view, frame, canvas, pending, reply, bridge, sessionId);
            return;
        }
        // The whole window was copied at the renderer size: scale the view's area into the frame.
        View decor = window.getDecorView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Scale from window pixels to scratch pixels; Math.max(1, …) avoids dividing by zero for
        // an unlaid decor view. With a 1280x720 decor and a 1920x1080 renderer, sx = sy = 1.5, and
        // a view at (0,0) of 1280x720 reads src (0,0,1920,1080).
        float sx = renderer.width / (float) Math.max(1, decor.getWidth());
        float sy = renderer.height / (float) Math.max(1, decor.getHeight());
        Rect src = new Rect(Math.round(at[0] * sx), Math.round(at[1] * sy), Math.round((at[0] + width) * sx), Math.round((at[1] + height) * sy));
        // Bitmap filtering smooths the downscale into the view-sized frame.
        canvas.drawBitmap(scratchBitmap, src, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        scratchBitmap.recycle();
        composite(canvas, pending);
        new DispatchFunction(reply, bridge, sessionId, 1).invoke(new ShotFrame(frame, FullScreenMode.WEBVIEW));
    }

    /** Puts the copied plane pixels behind the page, where the page is transparent. */
    public static void composite(Canvas canvas, List pending) {
        Paint behind = new Paint(Paint.FILTER_BITMAP_FLAG);
        // DST_OVER keeps the pixels already drawn and lets the source show only through their
        // transparency, so opaque page pixels stay on top of the plane.
        behind.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        for (Object o : pending) {
            Triple t = (Triple) o;
            // Each later entry lands beneath everything drawn before it.
            canvas.drawBitmap((Bitmap) t.getFirst(), (Integer) t.getSecond(), (Integer) t.getThird(), behind);
        }
    }

    public static void drawView(View view, Bitmap frame, Canvas canvas, List pending, Function1 reply, BrixBridge bridge, String sessionId) {
        ShotFrame shot = null;
        try {
            // Cleared first, since the frame may hold part of a failed copy.
            frame.eraseColor(Color.TRANSPARENT);
            view.draw(canvas);
            composite(canvas, pending);
            shot = new ShotFrame(frame, FullScreenMode.WEBVIEW);
        } catch (Throwable t) {
            Log.w("BrixCapture", "draw failed: " + t);
        }
        // shot stays null when drawing threw.
        new DispatchFunction(reply, bridge, sessionId, 2).invoke(shot);
    }

    /** Screen brightness of the activity's window: 0-255, negative for the system setting. */
    public static void applyBrightness(Activity activity, int value) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Values from 0 to 255 map to 0..1, with anything above 255 clamped; 128 gives about
        // 0.502. A negative value hands control back to the system setting.
        lp.screenBrightness = value < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.min(value, 255) / 255f;
        // The parameters only take effect once they are set back on the window.
        window.setAttributes(lp);
    }

    public static Object currentStatus() {
        BrixBridge b = current;
        if (b == null) return null;
        MainActivity a = b.activity;
        // Reads the activity's fields from the calling thread without locking; null values drop
        // their keys in json.
        return json("resumed", MainActivity.resumed,
                "renderProcessGone", InstallCounters.renderProcessGone.get(),
                "blockedNavigations", InstallCounters.blockedNavigations.get(),
                "overlayPermission", KioskSupport.overlayPermissionState(a).label,
                "renderedAt", a.renderedAt, "lastActiveTime", a.lastActiveTime,
                "lastHeartbeatAt", a.lastHeartbeatAt, "lastRebuildAt", a.lastRebuildAt,
                "hasWindowFocus", a.hasWindowFocus, "backgroundSince", a.backgroundSince,
                "webView", a.webView != null, "videoPlane", b.videoPlane != null);
    }

    public static Object currentConfig() {
        BrixBridge b = current;
        if (b == null) return null;
        MainActivity a = b.activity;
        return json("apiBase", a.apiBase, "defaultApiBase", a.appConfig.apiBase,
                "apiBaseOverridden", !a.appConfig.apiBase.equals(a.apiBase),
                "viewRotationDeg", a.viewRotationDeg, "videoPlaneEnabled", a.videoPlaneEnabled,
                "pageChars", a.pageHtml == null ? 0 : a.pageHtml.length());
    }

    public static Object currentNetwork() {
        BrixBridge b = current;
        if (b == null) return null;
        MainActivity a = b.activity;
        NetState state = a.netState;
        // The name of a null connectivity is null, so its key is left out.
        return json("state", a.connectivity == null ? null : a.connectivity.name(),
                "online", state != null && state.online, "validated", state != null && state.validated,
                "captivePortal", state != null && state.captivePortal,
                "defaultNetwork", a.defaultNetwork == null ? null : a.defaultNetwork.toString());
    }

    public static Object currentDevice() {
        BrixBridge b = current;
        return b == null ? null : deviceInfo(b.activity);
    }

    public static Object deviceInfo(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        String versionName = null;
        long versionCode = -1;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
            // getLongVersionCode exists from API 28 and includes the major version; older releases
            // read the int versionCode.
            versionCode = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Throwable ignored) {
        }
        return json("manufacturer", Build.MANUFACTURER, "model", Build.MODEL, "sdk", Build.VERSION.SDK_INT,
                "release", Build.VERSION.RELEASE, "widthPixels", dm.widthPixels, "heightPixels", dm.heightPixels,
                "densityDpi", dm.densityDpi, "uptimeMs", SystemClock.elapsedRealtime(),
                "versionName", versionName, "versionCode", versionCode, "deviceOwner", KioskSupport.isDeviceOwner(ctx));
    }

    /** Key/value pairs to a JSONObject; a null value leaves its key out. */
    public static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            // Pairs must alternate String key and value. An odd count throws
            // ArrayIndexOutOfBoundsException; a NaN or infinite double makes put throw
            // JSONException.
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return o;
    }

    public static Thread newBridgeThread(Runnable r) {
        // A daemon thread named brix-bridge, so it does not keep the process alive.
        Thread t = new Thread(r, "brix-bridge");
        t.setDaemon(true);
        return t;
    }

    public static Thread newWorkerThread(Runnable r) {
        // A daemon thread named brix-worker; rebootDeviceInternal runs its task on one of these.
        Thread t = new Thread(r, "brix-worker");
        t.setDaemon(true);
        return t;
    }
}
