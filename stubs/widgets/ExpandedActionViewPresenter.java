// Stands in for appcompat's Toolbar.ExpandedActionViewMenuPresenter; expandedItem is the item whose
// action view is expanded.
package widgets;

import android.view.CollapsibleActionView;
import android.view.View;
import android.view.ViewGroup;

import menu.ExpandableMenuItem;

public final class ExpandedActionViewPresenter {
    public ExpandableMenuItem expandedItem;

    /** Takes the item's action view out of its parent and forgets the item. */
    public boolean collapseItemActionView(ExpandableMenuItem item) {
        View view = item.actionView;
        if (view instanceof CollapsibleActionView) {
            ((CollapsibleActionView) view).onActionViewCollapsed();
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        expandedItem = null;
        return true;
    }
}
