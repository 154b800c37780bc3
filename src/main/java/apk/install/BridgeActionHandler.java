/*
 * Dispatches one-argument callbacks against a MainActivity, chosen by the action fixed at
 * construction. Action 0 posts a script task to the web view, 1 fires a video-plane DOM event
 * through the bridge's evalJs, 2 normalises, stores and applies a screen rotation, and any other
 * action joins Wi-Fi with the given config. Each branch casts its input to the type it needs.
 */
package apk.install;

import android.content.Context;
import android.view.View;

import com.elnonor.player.BrixBridge;
import com.elnonor.player.MainActivity;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import kotlin.Unit;

import tasks.TaskRunnable;

// Callbacks backed by MainActivity, selected by action.
public final class BridgeActionHandler implements Function1 {
    public final int action;
    public final MainActivity activity;

    public BridgeActionHandler(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.action) {
            case 0: {
                String script = (String) input;
                MainActivity activity = this.activity;
                View webView = activity.webView;
                // Posting to the web view runs the task on the UI thread, whichever thread invoked
                // this callback.
                webView.post(new TaskRunnable(6, activity, script));
                return Unit.INSTANCE;
            }
            case 1: {
                JSONObject detail = (JSONObject) input;
                BrixBridge bridge = activity.bridge;
                Function1 evalJs = bridge.getEvalJs();
                if (evalJs != null) {
                    // JSONObject.quote turns the detail into a JavaScript string literal that
                    // JSON.parse reads back; the in-page try/catch swallows errors, and nothing
                    // runs while evalJs is null.
                    evalJs.invoke("(function(){try{window.dispatchEvent(new CustomEvent('brix:video-plane',{detail:JSON.parse("
                            + JSONObject.quote(detail.toString()) + ")}));}catch(e){}})()");
                }
                return Unit.INSTANCE;
            }
            case 2: {
                MainActivity activity = this.activity;
                int degIn = (Integer) input;
                // Normalise to one of 0/90/180/270.
                final int deg = ((degIn % 360) + 360) % 360;
                // For example, -90 becomes 270 and 450 becomes 90, while 45 returns false and
                // leaves the state unchanged.
                if (deg != 0 && deg != 90 && deg != 180 && deg != 270) return false;
                activity.viewRotationDeg = deg;
                try {
                    activity.getSharedPreferences("brix_boot", Context.MODE_PRIVATE).edit()
                            .putInt("viewRotationDeg", activity.viewRotationDeg).apply();
                } catch (Throwable ignored) { }
                return activity.applyScreenRotation();
            }
            default: {
                InstallConfig cfg = (InstallConfig) input;
                BrixBridge bridge = activity.bridge;
                return bridge.joinWifiNow(cfg);
            }
        }
    }
}
