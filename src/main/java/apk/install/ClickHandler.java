package apk.install;

import android.view.View;

public final class ClickHandler implements View.OnClickListener {
    public final functions.Callable action;

    public ClickHandler(functions.Callable callable) {
        this.action = callable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The action's return value is discarded.
        this.action.call();
    }
}
