/*
 * Adapts a no-argument Kotlin function into a View click listener that runs the stored function on
 * every click and ignores which view was clicked.
 */
package apk.install;

import android.view.View;

public final class ClickHandler implements View.OnClickListener {
    public final kotlin.jvm.functions.Function0 action;

    public ClickHandler(kotlin.jvm.functions.Function0 callable) {
        this.action = callable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.action.invoke();
    }
}
