package apk.install;

import com.elnonor.player.BrixBridge;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The capture steps that run on another thread. As a Runnable, kind 0 copies the window (UI
 * thread) and any other kind delivers payload, a ShotFrame (encoder thread). As the Function1 that
 * BitmapCopyListener calls with the video plane's placed pixels (or null), it adds them to payload,
 * the pending list, then copies the window over them.
 */
public final class WindowCopyTask implements Runnable, Function1 {
    public final int kind;
    public final BrixBridge bridge;
    public final Function1 reply;
    public final String sessionId;
    public final Object payload;

    public WindowCopyTask(BrixBridge bridge, Function1 reply, String sessionId, Object payload, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.reply = reply;
        this.sessionId = sessionId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                bridge.copyWindow(reply, sessionId);
                return;
            default:
                bridge.deliver(reply, sessionId, (ShotFrame) payload);
        }
    }

    @Override
    public final Object invoke(Object item) {
        List pending = (List) payload;
        if (item != null) pending.add(item);
        bridge.copyView(reply, sessionId, pending);
        return Unit.INSTANCE;
    }
}
