/*
 * Broadcast receiver with two jobs chosen by kind. Kind 0 reads a PackageInstaller status
 * broadcast and sorts it into success, a needed user confirmation or a failure, then updates the
 * install bookkeeping in ApkInstaller. A confirmation launches the system dialog and records the
 * pending APK SHA. Success clears stored failures and the pending install. Failure clears the
 * pending install, may mark the SHA as permanently failed, and reports an issue. Any other kind
 * logs screen, power, clock and HDMI broadcasts through PlayerEvents.
 */
package apk.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.Result.Failure;
import kotlin.Result;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class SystemReceiver extends BroadcastReceiver {
    /**
     * 0 selects install-status handling; every other value selects system-event logging.
     */
    public final int kind;

    public SystemReceiver(int kind) {
        this.kind = kind;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // Anything thrown is rethrown unchanged through rethrow, which lets the checked
        // JSONException from JSONObject.put leave onReceive without being declared.
        try {
            switch (this.kind) {
                case 0:
                    // These null checks sit outside the inner try, so a null context or intent
                    // escapes the receiver instead of being logged.
                    Intrinsics.checkNotNullParameter(context, "context");
                    Intrinsics.checkNotNullParameter(intent, "intent");
                    // The application context outlives this broadcast and is used for preferences,
                    // ApkInstaller calls and starting the confirmation activity.
                    Context applicationContext = context.getApplicationContext();
                    try {
                        // A broadcast without a status counts as STATUS_FAILURE and therefore as a
                        // failure.
                        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
                        String statusMessage = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                        Intent confirmIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
                        PlayerEvents succeeded = PlayerEvents.installSucceeded;
                        Object result = succeeded;
                        // STATUS_PENDING_USER_ACTION with an intent needs the user, and without
                        // one it fails with a fallback message. STATUS_SUCCESS succeeds. Any other
                        // status fails with the broadcast's message, e.g. status 3 gives
                        // InstallFailed(message, 3).
                        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            result = succeeded;
                            if (status != PackageInstaller.STATUS_SUCCESS) {
                                result = new InstallFailed(statusMessage, status);
                            }
                        } else if (confirmIntent != null) {
                            result = new NeedsUserAction(confirmIntent);
                        } else {
                            if (statusMessage == null) {
                                statusMessage = "pending user action without a confirmation intent";
                            }
                            result = new InstallFailed(statusMessage, status);
                        }
                        // The SHA is recorded as pending before the dialog is launched. The early
                        // return skips unregisterStatusReceiver, so this path leaves the receiver
                        // registered.
                        if (result instanceof NeedsUserAction) {
                            Intrinsics.checkNotNull(applicationContext);
                            ApkInstaller.recordPendingSha(applicationContext, intent.getStringExtra("com.elnonor.player.apk.EXTRA_APK_SHA"));
                            Object outcome;
                            try {
                                Intent confirm = ((NeedsUserAction) result).confirmIntent;
                                // FLAG_ACTIVITY_NEW_TASK: started from a non-activity context
                                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                applicationContext.startActivity(confirm);
                                outcome = Unit.INSTANCE;
                            } catch (Throwable th) {
                                outcome = new Failure(th);
                            }
                            // A failed launch is only logged; the pending SHA stays recorded.
                            Throwable launchError = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                            if (launchError != null) {
                                Log.w("BrixApk", "apk confirm dialog launch failed: " + launchError.getMessage());
                            }
                            return;
                        } else if (result.equals(succeeded)) {
                            Log.i("BrixApk", "apk install succeeded");
                            Intrinsics.checkNotNull(applicationContext);
                            try {
                                // Success removes the whole failedShas list, not just this APK's
                                // entry, and then clears the pending install.
                                applicationContext.getApplicationContext().getSharedPreferences("brix.apk", 0).edit().remove("failedShas").apply();
                            } catch (Throwable th2) {
                                // clearing the failure list is best effort
                            }
                            ApkInstaller.clearPendingInstall(applicationContext);
                        } else {
                            if (!(result instanceof InstallFailed)) {
                                // result is always one of the three kinds built above, so this
                                // throw is not reached.
                                throw new NoWhenBranchMatchedException();
                            }
                            int i2 = ((InstallFailed) result).status;
                            String str = ((InstallFailed) result).message;
                            Log.w("BrixApk", "apk install failed: status=" + i2 + " " + (str != null ? str : ""));
                            Intrinsics.checkNotNull(applicationContext);
                            // The pending install is cleared on every failure; whether the SHA is
                            // marked as failed depends on the status.
                            ApkInstaller.clearPendingInstall(applicationContext);
                            int i3 = ((InstallFailed) result).status;
                            // these statuses are treated as permanent: the APK is not retried
                            if (i3 == 2 || i3 == 4 || i3 == 5 || i3 == 7) {
                                ApkInstaller.recordFailedSha(applicationContext, intent.getStringExtra("com.elnonor.player.apk.EXTRA_APK_SHA"));
                            }
                            try {
                                int i4 = ((InstallFailed) result).status;
                                String str2 = ((InstallFailed) result).message;
                                if (str2 == null) {
                                    str2 = "";
                                }
                                int i5 = ((InstallFailed) result).status;
                                // Builds the report text and trims it. Status 4 with message "bad"
                                // gives "PackageInstaller status=4 bad (permanent — not
                                // retrying)". Status 3 with no message gives "PackageInstaller
                                // status=3" once the trailing space is trimmed.
                                Network2.reportIssue(applicationContext, "apk-install-failed", StringsKt.trim("PackageInstaller status=" + i4 + " " + str2 + ((i5 == 2 || i5 == 4 || i5 == 5 || i5 == 7) ? " (permanent — not retrying)" : "")).toString(), "apk-update", null);
                            } catch (Throwable th3) {
                                // reporting is best effort
                            }
                        }
                        // Reached after success or failure; the user-confirmation path returned
                        // before this.
                        ApkInstaller.unregisterStatusReceiver(applicationContext);
                        return;
                    } catch (Throwable th4) {
                        // Errors anywhere in the status handling end here as a warning and are not
                        // rethrown.
                        Log.w("BrixApk", "apk install status receiver error: " + th4.getMessage());
                        return;
                    }
                default:
                    Intrinsics.checkNotNullParameter(context, "context");
                    // A null intent or action is ignored. The JSONObject is new for each broadcast
                    // and gets at most one key.
                    String action = intent != null ? intent.getAction() : null;
                    if (action != null) {
                        JSONObject json = new JSONObject();
                        // In this string switch the hash picks a case and equals confirms the
                        // action, so a different string with a colliding hash does nothing.
                        switch (action.hashCode()) {
                            case -2128145023:
                                if (action.equals("android.intent.action.SCREEN_OFF")) {
                                    // Screen on and off are logged as state changes, each with a
                                    // matching state key.
                                    PlayerEvents.shared.logState(context, "off", json.put("state", "off"));
                                    break;
                                }
                                break;
                            case -1886648615:
                                if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                                    // Power connect and disconnect are plain events with no extra
                                    // data.
                                    PlayerEvents.shared.logEvent(context, "power disconnected", null);
                                    break;
                                }
                                break;
                            case -1454123155:
                                if (action.equals("android.intent.action.SCREEN_ON")) {
                                    PlayerEvents.shared.logState(context, "on", json.put("state", "on"));
                                    break;
                                }
                                break;
                            case 502473491:
                                if (action.equals("android.intent.action.TIMEZONE_CHANGED")) {
                                    PlayerEvents events = PlayerEvents.shared;
                                    String action2 = intent.getAction();
                                    if (action2 == null) {
                                        action2 = "";
                                    }
                                    // TIME_SET and TIMEZONE_CHANGED are logged the same way, as a
                                    // clock step at warn level with the action string under the
                                    // action key.
                                    PlayerEvents.record(events, context, "clock", "step", json.put("action", action2), null, "warn", 16);
                                    break;
                                }
                                break;
                            case 505380757:
                                if (action.equals("android.intent.action.TIME_SET")) {
                                    PlayerEvents events2 = PlayerEvents.shared;
                                    String action3 = intent.getAction();
                                    if (action3 == null) {
                                        action3 = "";
                                    }
                                    PlayerEvents.record(events2, context, "clock", "step", json.put("action", action3), null, "warn", 16);
                                    break;
                                }
                                break;
                            case 1019184907:
                                if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                                    PlayerEvents.shared.logEvent(context, "power connected", null);
                                    break;
                                }
                                break;
                            case 1982912118:
                                if (action.equals("android.intent.action.HDMI_PLUGGED")) {
                                    // HDMI state comes from the boolean state extra, which
                                    // defaults to false when absent.
                                    PlayerEvents.shared.logState(context, "hdmi", json.put("hdmi", intent.getBooleanExtra("state", false)));
                                    break;
                                }
                                break;
                        }
                    }
                    return;
            }
        } catch (Throwable thrown) {
            // rethrow never returns; writing throw lets the compiler see that this path ends.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is unchecked, so the
        // original throwable, checked or not, is thrown as is.
        throw (T) thrown;
    }
}
