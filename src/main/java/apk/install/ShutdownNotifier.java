package apk.install;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * Run as a thread before a reboot: posts {"reason", "at"} to apiBase + "/v1/shutdown" with the
 * device token. Without a token nothing is sent; failures are swallowed.
 */
public final class ShutdownNotifier implements Function0<Unit> {
    public final Context context;
    public final String apiBase;
    public final String reason;

    public ShutdownNotifier(Context context, String apiBase, String reason) {
        this.context = context;
        this.apiBase = apiBase;
        this.reason = reason;
    }

    @Override
    public final Unit invoke() {
        try {
            String token = TokenManager.INSTANCE.loadToken(context);
            if (token != null) {
                String body = new JSONObject().put("reason", reason).put("at", System.currentTimeMillis()).toString();
                // Both timeouts stay under the 4 s the rebooting caller waits.
                TokenManager.INSTANCE.postJson(kotlin.text.StringsKt.trimEnd(apiBase, '/') + "/v1/shutdown", token, body, 1500, 2000);
            }
        } catch (Throwable t) {
        }
        return Unit.INSTANCE;
    }
}
