// Stands in for emoji2's FontRequestEmojiCompatConfig and its FontRequestMetadataLoader, which fetches the
// emoji font through the provider helper on its executor. ServerRunnable kind 6 is the loader's load step.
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

public final class FontRequestEmojiCompatConfig {
    public final FontRequestMetadataLoader metadataLoader;

    public FontRequestEmojiCompatConfig(Context ctx, FontRequest request) {
        metadataLoader = new FontRequestMetadataLoader(ctx, request, new FontProviderHelper());
    }

    /** executor runs the load; myThreadPoolExecutor is set when the loader made that executor itself. */
    public static final class FontRequestMetadataLoader {
        public final Context context;
        public final FontRequest request;
        public final FontProviderHelper fontProviderHelper;
        public final Object lock = new Object();
        public Executor executor;
        public ThreadPoolExecutor myThreadPoolExecutor;
        public EmojiCompat.MetadataRepoLoaderCallback callback;

        public FontRequestMetadataLoader(Context ctx, FontRequest request, FontProviderHelper helper) {
            context = ctx.getApplicationContext();
            this.request = request;
            fontProviderHelper = helper;
        }

        public void load(EmojiCompat.MetadataRepoLoaderCallback loaderCallback) {
            synchronized (lock) {
                callback = loaderCallback;
                // Emoji2's loader rejects a null callback up front through
                // Preconditions.checkNotNull, while this stub stores the null and returns.
                if (callback == null) {
                    return;
                }
                if (executor == null) {
                    // Emoji2 builds this pool with a background-priority thread factory; here the
                    // default factory is used, so the load runs at normal priority.
                    myThreadPoolExecutor = new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
                    myThreadPoolExecutor.allowCoreThreadTimeOut(true);
                    executor = myThreadPoolExecutor;
                }
                executor.execute(new ServerRunnable(6, this));
            }
        }

        public FontInfo retrieveFontInfo() {
            FontsContract.FontFamilyResult result;
            try {
                result = fontProviderHelper.fetchFonts(context, request);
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

        public void cleanUp() {
            synchronized (lock) {
                callback = null;
                if (myThreadPoolExecutor != null) {
                    myThreadPoolExecutor.shutdown();
                }
                executor = null;
                myThreadPoolExecutor = null;
            }
        }
    }
}
