// Stands in for appcompat's Toolbar and its expanded-action-view presenter. ServerRunnable kind 8
// is its collapseActionView.
package androidx.appcompat.widget;

import widgets.ExpandedActionViewPresenter;

public class Toolbar {
    public ExpandedActionViewPresenter expandedMenuPresenter;
}
