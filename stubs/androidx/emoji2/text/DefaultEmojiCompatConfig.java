// Stands in for emoji2's DefaultEmojiCompatConfig: create(ctx) finds the system emoji font provider.
package androidx.emoji2.text;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.provider.FontRequest;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the request with the platform's android.provider.FontRequest, whereas emoji2 passes
 * androidx.core's FontRequest to FontRequestEmojiCompatConfig.
 */
public final class DefaultEmojiCompatConfig {
    /** The config for the first system app serving LOAD_EMOJI_FONT, or null when there is none. */
    public static FontRequestEmojiCompatConfig create(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        ProviderInfo found = null;
        for (ResolveInfo info : pm.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)) {
            ProviderInfo pi = info.providerInfo;
            if (pi != null && pi.applicationInfo != null && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                found = pi;
                break;
            }
        }
        if (found == null) {
            return null;
        }
        try {
            Signature[] sigs = pm.getPackageInfo(found.packageName, PackageManager.GET_SIGNATURES).signatures;
            List<byte[]> certs = new ArrayList<>();
            for (Signature sig : sigs) {
                certs.add(sig.toByteArray());
            }
            return new FontRequestEmojiCompatConfig(ctx, new FontRequest(found.authority, found.packageName, "emojicompat-emoji-font", Collections.singletonList(certs)));
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf("emoji2.text.DefaultEmojiConfig", e);
            return null;
        }
    }
}
