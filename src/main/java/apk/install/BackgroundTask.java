/*
 * A Runnable that carries three untyped arguments and picks its job by taskId. Id 0 installs an
 * APK through ApkInstaller and then clears the shared installInFlight flag. Any other id loads
 * EmojiCompat font metadata on a supplied executor and reports back through a loader callback.
 * What primary, secondary and tertiary hold changes with taskId, so whoever creates the task must
 * pass matching types.
 */
package apk.install;

import android.content.Context;
import android.util.Log;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.ExecutorShutdownCallback;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import app.tasks.EmojiInit;

import java.util.concurrent.ThreadPoolExecutor;

public final class BackgroundTask implements Runnable {
    public final int taskId;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;

    public BackgroundTask(Object primary, Object secondary, Object tertiary, int taskId) {
        this.taskId = taskId;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The casts sit outside each try block, so an argument of the wrong type throws
        // ClassCastException straight out of run and skips the handlers below.
        switch (this.taskId) {
            case 0:
                Context context = (Context) this.primary;
                String str = (String) this.secondary;
                String str2 = (String) this.tertiary;
                // The finally clears installInFlight whether the install returns or throws, so a
                // later install can start. A failure is only logged.
                try {
                    ApkInstaller.installer.installApk(context, str, str2);
                    return;
                } catch (Throwable th) {
                    Log.w("BrixApk", "apk async install failed: " + th.getMessage());
                    return;
                } finally {
                    ApkInstaller.installInFlight.set(false);
                }
            default:
                EmojiInit emojiInit = (EmojiInit) this.primary;
                EmojiCompat.MetadataRepoLoaderCallback callback = (EmojiCompat.MetadataRepoLoaderCallback) this.secondary;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.tertiary;
                // Any throwable, including the missing-config case below, is handed to
                // callback.onFailed and the executor is shut down.
                try {
                    // DefaultEmojiCompatConfig.create returns null when no font provider is found;
                    // that case becomes an exception so it reaches the same failure path.
                    FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(emojiInit.context);
                    if (config != null) {
                        FontRequestEmojiCompatConfig.FontRequestMetadataLoader loader = config.metadataLoader;
                        // The pool is set on the loader under the loader's own lock before load is
                        // called, so the loading work runs on this executor.
                        synchronized (loader.lock) {
                            loader.executor = threadPoolExecutor;
                        }
                        config.metadataLoader.load(new ExecutorShutdownCallback(callback, threadPoolExecutor));
                    } else {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    return;
                } catch (Throwable th2) {
                    callback.onFailed(th2);
                    threadPoolExecutor.shutdown();
                    return;
                }
        }
    }
}
