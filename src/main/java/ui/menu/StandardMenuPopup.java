/*
 * Shows one level of a MenuBuilder's items as a modal drop-down list anchored to a view, using a
 * MenuListPopup fed by a MenuAdapter. The constructor registers the popup with the menu as a
 * presenter. Setters store gravity, offsets, title and anchor for show(), which binds the anchor,
 * installs layout and attach-state listeners, measures the width once and opens the list.
 * Dismissal runs through onDismiss, which sets dismissed for good; show() afterwards throws.
 * Submenus open in a new CascadingSubMenuPopup, which takes over the callback and the outer
 * dismiss listener.
 */
package ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galneren.changer.R;
import listeners.AttachStateListener;
import widget.DropDownListView;
import widget.ListPopupWindow;
import widget.MenuListPopup;

public final class StandardMenuPopup extends MenuPopup implements PopupWindow.OnDismissListener, View.OnKeyListener {

    /**
     * Width limit for measurement: the larger of half the screen width and menu_popup_width.
     * Example: a 1080 px screen with a 320 px dimension gives 540.
     */
    public final int contentWidth;
    public final MenuAdapter adapter;
    public final Context context;
    public final int defStyleAttr;
    public final int defStyleRes;
    public final MenuBuilder menu;
    public final boolean overflowOnly;
    public final MenuListPopup popup;
    /**
     * Both listeners are added in show() and removed in onDismiss().
     */
    public final MenuLayoutListener layoutListener = new MenuLayoutListener(1, this);
    public final AttachStateListener attachListener = new AttachStateListener(3, this);

    public int gravity = Gravity.NO_GRAVITY;
    public boolean showTitle;
    public View anchorView;
    /**
     * setAnchorView changes only this field; show() copies it into anchorView, so a new anchor
     * takes effect on the next show.
     */
    public View pendingAnchor;
    /**
     * Kept so that onDismiss removes the layout listener from the same observer it was added to.
     */
    public ViewTreeObserver observer;

    public MenuPresenterCallback callback;
    public PopupWindow.OnDismissListener dismissListener;
    /**
     * Never reset, so an instance can be shown at most once.
     */
    public boolean dismissed;
    public int measuredWidth;
    /**
     * Caches measuredWidth until updateMenuView clears it.
     */
    public boolean widthMeasured;

    public StandardMenuPopup(
            int defStyleAttr,
            int defStyleRes,
            Context context,
            View anchor,
            MenuBuilder menu,
            boolean overflowOnly) {
        this.context = context;
        this.menu = menu;
        this.overflowOnly = overflowOnly;
        adapter = new MenuAdapter(menu, LayoutInflater.from(context), overflowOnly, R.layout.menu_item);
        this.defStyleAttr = defStyleAttr;
        this.defStyleRes = defStyleRes;
        final Resources res = context.getResources();
        contentWidth =
                Math.max(
                        res.getDisplayMetrics().widthPixels / 2,
                        res.getDimensionPixelSize(R.dimen.menu_popup_width));
        pendingAnchor = anchor;
        popup = new MenuListPopup(context, null, defStyleAttr, defStyleRes);
        menu.addMenuPresenter(this, context);
    }

    @Override
    public void addMenu(MenuBuilder menu) {}

    @Override
    public void dismiss() {
        // Dismissing the window calls onDismiss, since show() set this as the window's dismiss
        // listener.
        if (isShowing())
            popup.dismiss();
    }

    @Override
    public boolean flagActionItems() {
        return false;
    }

    @Override
    public DropDownListView getListView() {
        return popup.dropDownList;
    }

    @Override
    public boolean isShowing() {
        return !dismissed && popup.popupWindow.isShowing();
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        // Close events for any other menu are ignored.
        if (menu != this.menu)
            return;
        dismiss();
        if (callback != null)
            callback.onCloseMenu(menu, allMenusAreClosing);
    }

    @Override
    public void onDismiss() {
        dismissed = true;
        menu.close(true);
        if (observer != null) {
            // A ViewTreeObserver can die when the view tree changes; the anchor's current observer
            // is fetched so removal reaches the live one.
            if (!observer.isAlive())
                observer = anchorView.getViewTreeObserver();
            observer.removeGlobalOnLayoutListener(layoutListener);
            observer = null;
        }
        // anchorView is non-null here because the dismiss listener is set only in show(), after
        // anchorView is assigned.
        anchorView.removeOnAttachStateChangeListener(attachListener);
        if (dismissListener != null)
            dismissListener.onDismiss();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the release of the Menu key closes the popup and consumes the event; other keys go
        // to the list.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void setAnchorView(View anchor) {
        pendingAnchor = anchor;
    }

    @Override
    public void setCallback(MenuPresenterCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setForceShowIcon(boolean forceShow) {
        adapter.forceShowIcon = forceShow;
    }

    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public void show() {
        // Calling show() while showing does nothing, while calling it after a dismissal throws
        // even when an anchor is set.
        if (isShowing())
            return;
        else if (dismissed || pendingAnchor == null)
            throw new IllegalStateException("StandardMenuPopup cannot be used without an anchor");

        anchorView = pendingAnchor;

        popup.popupWindow.setOnDismissListener(this);
        popup.itemClickListener = this;
        popup.modal = true;
        popup.popupWindow.setFocusable(true);

        final View anchorView = this.anchorView;
        // The layout listener is added only when no observer is held, so a second show cannot
        // register it twice.
        final boolean addGlobalListener = observer == null;
        observer = anchorView.getViewTreeObserver();
        if (addGlobalListener)
            observer.addOnGlobalLayoutListener(layoutListener);
        anchorView.addOnAttachStateChangeListener(attachListener);
        popup.anchorView = anchorView;
        popup.dropDownGravity = gravity;

        // Measurement runs once per content change and passes contentWidth as the bound.
        if (!widthMeasured) {
            measuredWidth = measureContentWidth(adapter, context, contentWidth);
            widthMeasured = true;
        }

        popup.setContentWidth(measuredWidth);
        popup.popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Copying the Rect keeps the popup's bounds independent of later changes to
        // epicenterBounds.
        popup.epicenterBounds = epicenterBounds != null ? new Rect(epicenterBounds) : null;
        // The first show happens before dropDownList is read for the key listener and header; the
        // second show follows setAdapter.
        popup.show();

        final DropDownListView listView = popup.dropDownList;
        listView.setOnKeyListener(this);

        // The header is disabled and added as non-selectable, so it cannot be clicked like an
        // item.
        if (showTitle && menu.headerTitle != null) {
            final FrameLayout header = (FrameLayout) LayoutInflater.from(context)
                    .inflate(R.layout.menu_header, listView, false);
            final TextView title = header.findViewById(android.R.id.title);
            if (title != null)
                title.setText(menu.headerTitle);
            header.setEnabled(false);
            listView.addHeaderView(header, null, false);
        }

        popup.setAdapter(adapter);
        popup.show();
    }

    @Override
    public void setHorizontalOffset(int offset) {
        popup.horizontalOffset = offset;
    }

    @Override
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public void setVerticalOffset(int offset) {
        popup.setVerticalOffset(offset);
    }

    @Override
    public boolean showSubMenu(SubMenuBuilder subMenu) {
        if (subMenu.hasVisibleItems()) {
            final CascadingSubMenuPopup menuPopup = new CascadingSubMenuPopup(defStyleAttr, defStyleRes, context, anchorView, subMenu, overflowOnly);
            final MenuPresenterCallback presenterCallback = menuPopup.presenterCallback = callback;
            MenuPopup subPopup = menuPopup.popup;
            if (subPopup != null)
                subPopup.setCallback(presenterCallback);
            final boolean forceShowIcon = menuPopup.forceShowIcon = MenuPopup.shouldForceShowIcon(subMenu);
            subPopup = menuPopup.popup;
            if (subPopup != null)
                subPopup.setForceShowIcon(forceShowIcon);
            // The outer dismiss listener moves to the submenu and is cleared here, so this popup's
            // onDismiss will not call it.
            menuPopup.onDismissListener = dismissListener;
            dismissListener = null;
            menu.close(false);
            final ListPopupWindow popup = this.popup;
            int xOffset = popup.horizontalOffset;
            final int yOffset = popup.getVerticalOffset();
            // right-aligned anchor: shift the submenu by the anchor's width
            if ((Gravity.getAbsoluteGravity(gravity, pendingAnchor.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
                xOffset += pendingAnchor.getWidth();
            if (!menuPopup.isShowing()) {
                // With no anchor the submenu is not shown, the callback is not told and false is
                // returned.
                if (menuPopup.anchorView == null)
                    return false;
                menuPopup.showPopup(xOffset, yOffset, true, true);
            }
            if (callback != null)
                callback.onOpenSubMenu(subMenu);
            return true;
        }
        return false;
    }

    @Override
    public void updateMenuView() {
        // The next show() measures again; a popup that is already showing keeps its old width,
        // because show() returns early.
        widthMeasured = false;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
