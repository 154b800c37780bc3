/*
 * Implements Kotlin's one-argument function interface. It forwards its argument, together with the
 * stored function, bridge and session id, to a static BrixBridge method.
 */
package apk.install;

import com.elnonor.player.BrixBridge;

import kotlin.jvm.functions.Function1;

/**
 * Routes a ShotFrame to one of three BrixBridge handlers, chosen by the
 * selector given at construction.
 */
public final class DispatchFunction implements Function1
{public final int $selector; public final Function1 $s; public final BrixBridge $bridge; public final String $sessionId;

    public DispatchFunction(Function1 f, BrixBridge bridge, String sessionId, int selector) { this.$selector = selector; this.$s = f; this.$bridge = bridge; this.$sessionId = sessionId; }

    /**
     * Selectors 0 and 1 pick the first two handlers, and any other value falls through to
     * onShotFrameDrawn; an argument that is not a ShotFrame throws ClassCastException.
     */
    @Override public final Object invoke(Object p1) { switch ($selector) {
        case 0: return BrixBridge.onShotFrame($s, $bridge, $sessionId, (ShotFrame) p1);
        case 1: return BrixBridge.onShotFrameCopied($s, $bridge, $sessionId, (ShotFrame) p1);
        default: return BrixBridge.onShotFrameDrawn($s, $bridge, $sessionId, (ShotFrame) p1);
    } }
}
