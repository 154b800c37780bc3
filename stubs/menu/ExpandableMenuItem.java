// Stands in for appcompat's MenuItemImpl: showAsAction flags, its action view, and the presenter that
// expanded it (in place of its menu).
package menu;

import android.view.MenuItem;
import android.view.View;

import widgets.ExpandedActionViewPresenter;

public final class ExpandableMenuItem {
    public int showAsAction;
    public View actionView;
    public ExpandedActionViewPresenter presenter;

    public boolean collapseActionView() {
        if ((showAsAction & MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) == 0) {
            return false;
        }
        if (actionView == null) {
            return true;
        }
        if (presenter == null || presenter.expandedItem != this) {
            return false;
        }
        return presenter.collapseItemActionView(this);
    }
}
