// Stands in for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader: a context, b the font
// request, c the provider helper, d the lock, f the executor (g when it made its own), h the callback.
// ServerRunnable kind 6 is its load step.
package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.FontRequest;
import android.provider.FontsContract;

import apk.install.ServerRunnable;
import fonts.FontInfo;
import fontprovider.FontProviderHelper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class r_2 {
    public final Context a;
    public final FontRequest b;
    public final FontProviderHelper c;
    public final Object d = new Object();
    public Executor f;
    public ThreadPoolExecutor g;
    public d_2 h;

    public r_2(Context ctx, FontRequest request, FontProviderHelper helper) {
        a = ctx.getApplicationContext();
        b = request;
        c = helper;
    }

    public void l(d_2 callback) {
        synchronized (d) {
            h = callback;
            if (h == null) {
                return;
            }
            if (f == null) {
                g = new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
                g.allowCoreThreadTimeOut(true);
                f = g;
            }
            f.execute(new ServerRunnable(6, this));
        }
    }

    public FontInfo c() {
        FontsContract.FontFamilyResult result;
        try {
            result = c.fetchFonts(a, b);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("provider not found", e);
        }
        if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContract.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return new FontInfo(fonts[0]);
    }

    public void a() {
        synchronized (d) {
            h = null;
            if (g != null) {
                g.shutdown();
            }
            f = null;
            g = null;
        }
    }
}
