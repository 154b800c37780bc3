/*
 * Builds and shows a full-window card that asks the user to let the app display over other apps,
 * with Allow and Skip buttons linked for left/right focus moves. showConsent assembles the views,
 * passes the container to Network2.attachOverlay, keeps the returned view in overlay and schedules
 * dismiss after 180000 ms on a main-looper handler. The overlay field also acts as the showing
 * flag: showConsent does nothing while it is non-null, and dismiss clears it so a later call can
 * build a fresh card. dismiss also cancels every pending handler callback, including that timer.
 */
package apk.install;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ConsentOverlay {
    public final Activity activity;
    public boolean consentShown;
    public final Handler handler;
    public FrameLayout overlay;

    public ConsentOverlay(Activity activity) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        // The main looper runs the delayed dismiss on the UI thread, where the overlay views may
        // be changed.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Makes a focusable button whose click runs the given function through ClickHandler. Its
     * background switches between two rounded drawables as focus changes, and the focused one adds
     * a stroke of dp(3). Being focusable in touch mode lets it take focus, and so show the focused
     * background, even after touch input.
     */
    public final Button createButton(String str, kotlin.jvm.functions.Function0 callable) {
        Button button = new Button(this.activity);
        button.setText(str);
        button.setAllCaps(false);
        button.setTextSize(2, 20.0f);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setPadding(dp(32), dp(12), dp(32), dp(12));
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(-14012614);
        normalDrawable.setCornerRadius(dp(10));
        GradientDrawable focusedDrawable = new GradientDrawable();
        focusedDrawable.setColor(-12877066);
        focusedDrawable.setCornerRadius(dp(10));
        focusedDrawable.setStroke(dp(3), -1);
        button.setBackground(normalDrawable);
        button.setTextColor(-1);
        button.setOnFocusChangeListener(new FocusBackgroundListener(button, focusedDrawable, normalDrawable));
        button.setOnClickListener(new ClickHandler(callable));
        return button;
    }

    public final void dismiss() {
        // A null token removes every pending callback and message on this handler, so the
        // auto-dismiss posted by showConsent cannot fire later against a newer overlay.
        this.handler.removeCallbacksAndMessages(null);
        FrameLayout frameLayout = this.overlay;
        if (frameLayout != null) {
            // Removal errors are swallowed, and overlay is still set to null below, so a failed
            // detach does not block the next showConsent.
            try {
                ViewParent parent = frameLayout.getParent();
                ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                if (viewGroup != null) {
                    viewGroup.removeView(frameLayout);
                }
            } catch (Throwable th) {
            }
        }
        this.overlay = null;
    }

    /**
     * Converts dp to pixels and truncates toward zero; at density 1.5, dp(10) gives 15 and dp(3)
     * gives 4 (4.5 cut down).
     */
    public final int dp(int i) {
        return (int) (i * this.activity.getResources().getDisplayMetrics().density);
    }

    public final void showConsent(int mode, boolean stillOff) {
        String str;
        Activity activity = this.activity;
        // Only one overlay at a time; a second call while one is attached returns without
        // rebuilding anything.
        if (this.overlay != null) {
            return;
        }
        try {
            // The app's own label is used in every message; any failure to load it falls back to
            // "this app".
            str = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        } catch (Throwable unused) {
            str = "this app";
        }
        TextView hintView = new TextView(activity);
        hintView.setTextColor(-14224);
        hintView.setTextSize(2, 18.0f);
        // The hint has text and is VISIBLE only when stillOff is true; otherwise it is GONE (8)
        // with empty text, so it takes no space in the card.
        hintView.setText(stillOff ? "It is still off. Turn on the switch for " + str + ", then press Back." : "");
        hintView.setVisibility(stillOff ? 0 : 8);
        hintView.setPadding(0, 0, 0, dp(16));
        Button allowButton = createButton("Allow", new DeferredTask(1, this, hintView));
        Button skipButton = createButton("Skip", new RelaunchTask(2, this));
        // Generated ids let the two buttons name each other as right and left focus neighbours.
        allowButton.setId(View.generateViewId());
        skipButton.setId(View.generateViewId());
        allowButton.setNextFocusRightId(skipButton.getId());
        skipButton.setNextFocusLeftId(allowButton.getId());
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(1);
        card.setPadding(dp(48), dp(40), dp(48), dp(40));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(-15394785);
        gradientDrawable.setCornerRadius(dp(16));
        card.setBackground(gradientDrawable);
        TextView titleView = new TextView(activity);
        titleView.setText("Allow " + str + " to reopen itself after a restart");
        titleView.setTextColor(-1);
        titleView.setTypeface(titleView.getTypeface(), 1);
        titleView.setTextSize(2, 28.0f);
        titleView.setPadding(0, 0, 0, dp(16));
        card.addView(titleView);
        TextView bodyView = new TextView(activity);
        bodyView.setText("If this screen loses power or the app closes, Android only lets " + str + " open again if it can display over other apps. Select Allow, then turn on the switch for " + str + '.');
        bodyView.setTextColor(-2696478);
        bodyView.setTextSize(2, 20.0f);
        bodyView.setPadding(0, 0, 0, dp(12));
        card.addView(bodyView);
        TextView fallbackView = new TextView(activity);
        fallbackView.setText("If the switch is not shown, go to Settings, then Apps, then Special app access, then Display over other apps, and turn on " + str + '.');
        fallbackView.setTextColor(-6643282);
        fallbackView.setTextSize(2, 16.0f);
        fallbackView.setPadding(0, 0, 0, dp(20));
        card.addView(fallbackView);
        card.addView(hintView);
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(0);
        buttonRow.addView(allowButton);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.setMarginStart(dp(16));
        buttonRow.addView(skipButton, layoutParams);
        card.addView(buttonRow);
        FrameLayout container = new FrameLayout(activity);
        int maxWidth = dp(760);
        // Card width is the smaller of dp(760) and the screen width minus dp(32); at density 2.0
        // on a 1280 px wide screen that is min(1520, 1216) = 1216 px. Gravity 17 centres the card.
        int availableWidth = activity.getResources().getDisplayMetrics().widthPixels - dp(32);
        if (maxWidth <= availableWidth) {
            availableWidth = maxWidth;
        }
        container.addView(card, new FrameLayout.LayoutParams(availableWidth, -2, 17));
        // Network2.attachOverlay decides how the container is shown for the given mode; whatever
        // it returns becomes the view that dismiss later detaches.
        this.overlay = Network2.attachOverlay(activity, mode, container);
        // Initial focus lands on Allow, which also switches it to the focused background.
        allowButton.requestFocus();
        // Kind 4 of ServerRunnable calls dismiss after 180000 ms (three minutes); a dismiss that
        // runs earlier removes this pending call.
        this.handler.postDelayed(new ServerRunnable(4, this), 180000L);
    }
}
