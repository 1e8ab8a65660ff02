package listeners;

import android.view.View;

import ui.menu.StandardMenuPopup;

/** When the anchor leaves its window, the popup's layout listener leaves the anchor's tree observer. */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final StandardMenuPopup popup;

    public AttachStateListener(int kind, StandardMenuPopup popup) {
        this.kind = kind;
        this.popup = popup;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (popup.observer != null) {
            // A dead observer is replaced by the anchor's live one before the listener is removed.
            if (!popup.observer.isAlive()) popup.observer = view.getViewTreeObserver();
            popup.observer.removeGlobalOnLayoutListener(popup.layoutListener);
        }
        view.removeOnAttachStateChangeListener(this);
    }
}
