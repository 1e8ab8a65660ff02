/*
 * Wraps a StandardMenuPopup built from the given menu and anchor. The caller sets
 * presenterCallback, forceShowIcon and onDismissListener, then showPopup copies them onto the
 * popup and shows it.
 */
package ui.menu;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/** Shows a submenu in a popup of its own at the place of the menu that opened it. */
public final class CascadingSubMenuPopup {
    public final View anchorView;
    public final MenuPopup popup;
    public MenuPresenterCallback presenterCallback;
    public boolean forceShowIcon;
    public PopupWindow.OnDismissListener onDismissListener;

    public CascadingSubMenuPopup(int defStyleAttr, int defStyleRes, Context context, View anchorView, MenuBuilder menu, boolean overflowOnly) {
        this.anchorView = anchorView;
        this.popup = new StandardMenuPopup(defStyleAttr, defStyleRes, context, anchorView, menu, overflowOnly);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void showPopup(int xOffset, int yOffset, boolean useOffsets, boolean showTitle) {
        // These fields are copied only here, so they must be set before showPopup is called.
        popup.setCallback(presenterCallback);
        popup.setForceShowIcon(forceShowIcon);
        popup.setOnDismissListener(onDismissListener);
        // Offsets are passed on only when asked for; otherwise the popup's own offsets stand.
        if (useOffsets) {
            popup.setHorizontalOffset(xOffset);
            popup.setVerticalOffset(yOffset);
        }
        popup.setShowTitle(showTitle);
        popup.show();
    }
}
