package ui.menu;

import android.view.View;
import android.view.ViewTreeObserver;

/** On each layout of the anchor's tree: a showing popup is dismissed when its anchor is gone, else shown again in place. */
public final class MenuLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final StandardMenuPopup popup;

    public MenuLayoutListener(int kind, StandardMenuPopup popup) {
        this.kind = kind;
        this.popup = popup;
    }

    @Override
    public void onGlobalLayout() {
        if (!popup.isShowing()) return;
        View anchor = popup.anchorView;
        if (anchor == null || !anchor.isShown()) popup.dismiss();
        else popup.popup.show();
    }
}
