// Stands in for emoji2's EmojiCompat.MetadataRepoLoaderCallback (m0 onLoaded, l0 onFailed), with
// DefaultEmojiCompatConfig.create (m) and MetadataListReader.read (q0).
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

import apk.install.HttpRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class d_2 {
    public abstract void m0(HttpRequest repo);

    public abstract void l0(Throwable th);

    /** The config for the first system app serving LOAD_EMOJI_FONT, or null when there is none. */
    public static s_2 m(Context ctx) {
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
            return new s_2(ctx, new FontRequest(found.authority, found.packageName, "emojicompat-emoji-font", Collections.singletonList(certs)));
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf("emoji2.text.DefaultEmojiConfig", e);
            return null;
        }
    }

    /** The font's 'meta' table entry 'Emji' (or 'emji'): a little-endian buffer at the FlatBuffer root. */
    public static ByteBuffer q0(ByteBuffer font) throws IOException {
        ByteBuffer bb = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        bb.position(bb.position() + 4);
        int tables = bb.getShort() & 0xFFFF;
        if (tables > 100) {
            throw new IOException("Cannot read metadata.");
        }
        bb.position(bb.position() + 6);
        long meta = -1;
        for (int i = 0; i < tables; i++) {
            int tag = bb.getInt();
            bb.position(bb.position() + 4);
            long offset = bb.getInt() & 0xFFFFFFFFL;
            bb.position(bb.position() + 4);
            if (tag == 0x6D657461) {
                meta = offset;
                break;
            }
        }
        if (meta != -1) {
            bb.position((int) meta + 12);
            long maps = bb.getInt() & 0xFFFFFFFFL;
            for (long i = 0; i < maps; i++) {
                int tag = bb.getInt();
                long offset = bb.getInt() & 0xFFFFFFFFL;
                bb.getInt();
                if (tag == 0x456D6A69 || tag == 0x656D6A69) {
                    ByteBuffer out = font.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                    out.position((int) (meta + offset));
                    return out;
                }
            }
        }
        throw new IOException("Cannot read metadata.");
    }
}
