/*
 * Runs one deferred job against the main activity, picked by kind. The jobs are network setup, a
 * capped overlay-permission prompt, WebView cache clearing, a switch to a native video plane,
 * WebView rebuilds, a thermal-degrade call into page script, a forced process exit, and a reboot
 * escalation that records its outcome. Each job reads and writes the activity's fields directly,
 * such as bridge, webView, videoPlane and videoPlaneEnabled. Most jobs swallow every Throwable, so
 * a failure ends only that job. Kinds 4, 6 and 7 have no catch.
 */
package apk.install;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.webkit.WebView;

import app.kiosk.support.KioskSupport;
import com.elnonor.player.BrixBridge;
import com.elnonor.player.MainActivity;

import java.io.File;

public final class ActivityTask implements Runnable {
    /**
     * Selects the job in run. Every value above 7 falls through to the reboot escalation.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                try {
                    Context context = activity.getApplicationContext();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
                    Network2.initialize(context);
                } catch (Throwable unused) {
                }
                break;
            }
            case 1: {
                MainActivity activity2 = this.activity;
                try {
                    // Prompts only while the activity is alive and resumed, and never on top of
                    // the consent card or the diagnostics dialog.
                    if (!activity2.isFinishing() && !activity2.isDestroyed() && MainActivity.resumed) {
                        if (activity2.getConsentOverlay().overlay == null && activity2.getDiagnosticsPanel().dialog == null) {
                            PermissionState permissionState = KioskSupport.overlayPermissionState(activity2);
                            String manufacturer = Build.MANUFACTURER;
                            // Devices whose manufacturer name starts with the checked prefix,
                            // ignoring case, are never prompted.
                            boolean promptAllowed = !"stock".equals("signageStick") && !kotlin.text.StringsKt.startsWith(manufacturer, "Amazon", true);
                            boolean promptDisabled = KioskSupport.isRelaunchSkipped(activity2);
                            int autoShows = KioskSupport.getAutoShowCount(activity2);
                            // The stored count must be below 3. With a count of 2, one more prompt
                            // shows and the count becomes 3. After that no automatic prompt
                            // appears until the stored count changes.
                            if (permissionState == PermissionState.MISSING && promptAllowed && !promptDisabled && autoShows < 3) {
                                try {
                                    // The counter is bumped before the prompt shows. If the write
                                    // fails, the prompt still appears but the count does not grow.
                                    activity2.getSharedPreferences("brix-relaunch-permission", 0).edit().putInt("autoShows", KioskSupport.getAutoShowCount(activity2) + 1).apply();
                                } catch (Throwable unused2) {
                                }
                                activity2.getConsentOverlay().showConsent(activity2.viewRotationDeg, false);
                            }
                        }
                    }
                } catch (Throwable unused3) {
                }
                break;
            }
            case 2: {
                MainActivity activity3 = this.activity;
                try {
                    WebView webView = activity3.webView;
                    if (webView != null) {
                        webView.clearCache(true);
                    }
                } catch (Throwable unused4) {
                }
                break;
            }
            case 3: {
                MainActivity activity4 = this.activity;
                // videoPlaneEnabled keeps the switch from running twice. It is set only after the
                // bridge has accepted the new plane.
                if (!activity4.videoPlaneEnabled && !activity4.isFinishing() && !activity4.isDestroyed()) {
                    try {
                        VideoPlane videoPlane = new VideoPlane(activity4, new BridgeActionHandler(activity4, 1), new ActivityCallable(activity4, 6));
                        activity4.videoPlane = videoPlane;
                        BrixBridge brixBridge = activity4.bridge;
                        // A null bridge throws an UninitializedPropertyAccessException here, which the
                        // surrounding catch absorbs, leaving the switch undone.
                        if (brixBridge == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("bridge");
                            throw null;
                        }
                        brixBridge.setVideoPlane(videoPlane);
                        // The flag is set before the WebView is torn down and rebuilt, so
                        // createWebView already sees it as true.
                        activity4.videoPlaneEnabled = true;
                        activity4.destroyWebView();
                        activity4.createWebView();
                    } catch (Throwable unused5) {
                    }
                }
                break;
            }
            case 4: {
                MainActivity activity5 = this.activity;
                // Kinds 4 and 7 do the same rebuild with no catch. A failure in destroyWebView or
                // createWebView propagates out of run.
                activity5.destroyWebView();
                activity5.createWebView();
                break;
            }
            case 5: {
                MainActivity activity6 = this.activity;
                try {
                    BrixBridge brixBridge2 = activity6.bridge;
                    if (brixBridge2 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("bridge");
                        throw null;
                    }
                    kotlin.jvm.functions.Function1 evalJs = brixBridge2.getEvalJs();
                    // A null evalJs skips the call silently. The script itself checks that the
                    // degrade hook exists before calling it with 4.
                    if (evalJs != null) {
                        evalJs.invoke("window.__brixThermalDegrade && window.__brixThermalDegrade(4)");
                    }
                } catch (Throwable unused6) {
                }
                break;
            }
            case 6: {
                Activity activity7 = this.activity;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity7, "ctx");
                // Nothing here is caught. If writeTimestampFile or prepareExit throws, the process is not
                // killed. Both must run before killProcess, which ends the process at once.
                KioskSupport.writeTimestampFile(activity7, "kiosk-alive", Long.MAX_VALUE);
                Network2.prepareExit(activity7);
                activity7.finish();
                Process.killProcess(Process.myPid());
                break;
            }
            case 7: {
                MainActivity activity8 = this.activity;
                activity8.destroyWebView();
                activity8.createWebView();
                break;
            }
            default: {
                MainActivity activity9 = this.activity;
                Object rebootResult;
                try {
                    BrixBridge brixBridge3 = activity9.bridge;
                    if (brixBridge3 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("bridge");
                        throw null;
                    }
                    // Any failure, including a missing bridge, becomes a Result.Failure and is treated
                    // below as "not rebooted".
                    rebootResult = brixBridge3.rebootDeviceInternal();
                } catch (Throwable th) {
                    rebootResult = new kotlin.Result.Failure(th);
                }
                Boolean bool = Boolean.FALSE;
                // A Failure maps to false. Otherwise the returned value is unboxed as the reboot
                // outcome.
                boolean rebooted = (Boolean) (rebootResult instanceof kotlin.Result.Failure ? bool : rebootResult);
                if (rebooted) {
                    try {
                        long now = System.currentTimeMillis();
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity9, "ctx");
                        // Appends now to the list returned by recentReboots and saves it. A
                        // failure in either step is swallowed, and if saving throws, the
                        // launch-history file is not deleted.
                        Network2.saveLongList(activity9, "reboot-history", kotlin.collections.CollectionsKt.plus(Network2.recentReboots(activity9, now), now));
                        new File(activity9.getFilesDir(), "reboot-launch-history").delete();
                    } catch (Throwable unused7) {
                    }
                }
                // When no reboot happened, only an issue report is made. No other recovery is
                // tried here.
                if (!rebooted) {
                    try {
                        Network2.reportIssue(activity9, "reboot-escalation-unavailable", "relaunch storm but no privileged reboot path (not device-owner / no RMA); manual recovery needed", "via=RebootEscalation", null);
                    } catch (Throwable unused8) {
                    }
                }
                break;
            }
        }
    }
}
