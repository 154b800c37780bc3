package apk.install;

import com.elnonor.player.BrixBridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * kind 1: captured is the BrixBridge; a capture result goes to the page (BrixBridge.reply). kind 3:
 * captured is a PendingRequest; hands it the bitmap (or null), clears PageCapture.busy and posts
 * the next capture. Any other kind: captured is the BrixBridge; each serial message
 * ({hex, ascii, at}) goes to the page as a 'brix:serial' event.
 */
public final class CallbackAdapter implements Function1 {
    public final int kind;
    public final Object captured;

    public CallbackAdapter(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 1:
                return ((BrixBridge) captured).reply(arg);
            case 3: {
                PendingRequest req = (PendingRequest) captured;
                try {
                    if (req.callback != null) {
                        req.callback.invoke(arg);
                    }
                } catch (Throwable t) {
                }
                PageCapture.busy = false;
                PageCapture.mainHandler.post(new ServerRunnable(9, null));
                return Unit.INSTANCE;
            }
            default: {
                Function1 evalJs = ((BrixBridge) captured).getEvalJs();
                if (evalJs != null) {
                    evalJs.invoke(BrixBridge.eventScript("brix:serial", String.valueOf(arg)));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
