// Stands in for the callback emoji2's EmojiCompatInitializer loader wraps around the caller's: it
// passes the result on, then shuts the loader's executor down.
package androidx.emoji2.text;

import apk.install.HttpRequest;

import java.util.concurrent.ThreadPoolExecutor;

public final class m_2 extends d_2 {
    public final d_2 callback;
    public final ThreadPoolExecutor executor;

    public m_2(d_2 callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void m0(HttpRequest repo) {
        try {
            callback.m0(repo);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void l0(Throwable th) {
        try {
            callback.l0(th);
        } finally {
            executor.shutdown();
        }
    }
}
