/*
 * Creates threads according to kind. Kinds 1 and 2 hand the runnable to bridge helpers in
 * BrixBridge. Kind 0 and any other value build named daemon threads, which do not keep the process
 * alive.
 */
package apk.install;

import com.elnonor.player.BrixBridge;

import java.util.concurrent.ThreadFactory;

public final class BrixThreadFactory implements ThreadFactory {
    public final int kind;

    public BrixThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "brix-apk-install");
                thread.setDaemon(true);
                return thread;
            case 1:
                return BrixBridge.newBridgeThread(runnable);
            case 2:
                return BrixBridge.newWorkerThread(runnable);
            default:
                Thread thread2 = new Thread(runnable, "brix-fullshot");
                thread2.setDaemon(true);
                return thread2;
        }
    }
}
