/*
 * Swaps a button's background between two drawables as its focus changes: the focused one when
 * focus is gained, the unfocused one when it is lost. ConsentOverlay.createButton installs it with
 * a stroked focused drawable and a plain one, so the button's look tracks focus.
 */
package apk.install;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

public final class FocusBackgroundListener implements View.OnFocusChangeListener {
    public final Button button;
    public final GradientDrawable focusedDrawable;
    public final GradientDrawable unfocusedDrawable;

    public FocusBackgroundListener(Button button, GradientDrawable focusedDrawable, GradientDrawable unfocusedDrawable) {
        this.button = button;
        this.focusedDrawable = focusedDrawable;
        this.unfocusedDrawable = unfocusedDrawable;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        GradientDrawable gradientDrawable;
        Button button = this.button;
        if (hasFocus) {
            gradientDrawable = this.focusedDrawable;
        } else {
            gradientDrawable = this.unfocusedDrawable;
        }
        button.setBackground(gradientDrawable);
    }
}
