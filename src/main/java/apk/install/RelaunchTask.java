package apk.install;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** The consent card's Skip: no more automatic prompts, then the card goes away. */
public final class RelaunchTask implements Function0 {
    public final int kind;
    public final ConsentOverlay overlay;

    public RelaunchTask(int kind, ConsentOverlay overlay) {
        this.kind = kind;
        this.overlay = overlay;
    }

    @Override
    public final Object invoke() {
        overlay.activity.getSharedPreferences("brix-relaunch-permission", 0).edit().putBoolean("skipped", true).apply();
        overlay.dismiss();
        return Unit.INSTANCE;
    }
}
