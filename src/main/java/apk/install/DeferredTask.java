package apk.install;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The consent card's Allow: opens the display-over-other-apps screen for this package and takes
 * the card away; if that screen cannot be opened, the card stays and shows the hint.
 */
public final class DeferredTask implements Function0 {
    public final int kind;
    public final ConsentOverlay overlay;
    public final TextView hintView;

    public DeferredTask(int kind, ConsentOverlay overlay, TextView hintView) {
        this.kind = kind;
        this.overlay = overlay;
        this.hintView = hintView;
    }

    @Override
    public final Object invoke() {
        Activity activity = overlay.activity;
        try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            overlay.consentShown = true;
            overlay.dismiss();
        } catch (Throwable t) {
            hintView.setText("The settings screen could not be opened here. Use the steps above instead.");
            hintView.setVisibility(View.VISIBLE);
        }
        return Unit.INSTANCE;
    }
}
