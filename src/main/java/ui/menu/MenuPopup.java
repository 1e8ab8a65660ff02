/*
 * Base for menu popups. Subclasses supply showing, dismissing and submenu handling, while this
 * class turns a click on its list into MenuBuilder.performItemAction and offers two static helpers
 * for sizing and icon display. onItemClick passes the popup itself as presenter, so a picked
 * submenu item comes back to this popup's showSubMenu.
 */
package ui.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import widget.DropDownListView;

/** A menu shown in a popup; it takes the picks of its own list. */
public abstract class MenuPopup implements AdapterView.OnItemClickListener {
    public Rect epicenterBounds;

    public abstract void addMenu(MenuBuilder menu);

    public abstract void dismiss();

    public abstract boolean flagActionItems();

    public abstract DropDownListView getListView();

    public abstract boolean isShowing();

    public abstract void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    public abstract void setAnchorView(View anchor);

    public abstract void setCallback(MenuPresenterCallback callback);

    public abstract void setForceShowIcon(boolean forceShow);

    public abstract void setGravity(int gravity);

    public abstract void show();

    public abstract void setHorizontalOffset(int offset);

    public abstract void setOnDismissListener(PopupWindow.OnDismissListener listener);

    public abstract void setShowTitle(boolean showTitle);

    public abstract void setVerticalOffset(int offset);

    public abstract boolean showSubMenu(SubMenuBuilder subMenu);

    public abstract void updateMenuView();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a header row the list wraps the menu's adapter; getItem counts the header in.
        ListAdapter outer = (ListAdapter) parent.getAdapter();
        // Only the MenuAdapter knows the menu, so a wrapping adapter is unwrapped first; casting
        // the wrapper itself would throw ClassCastException.
        MenuAdapter adapter = (MenuAdapter) (outer instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) outer).getWrappedAdapter() : outer);
        // The item is read from the outer adapter so positions line up: with one header, position
        // 1 is the menu's first visible item.
        adapter.menu.performItemAction((MenuBuilder.Item) outer.getItem(position), this);
    }

    /** The widest row, at most maxAllowedWidth. */
    public static int measureContentWidth(ListAdapter adapter, Context context, int maxAllowedWidth) {
        int width = 0;
        View row = null;
        FrameLayout parent = new FrameLayout(context);
        // UNSPECIFIED lets each row report its natural width.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing the previous row back lets the adapter refill it instead of inflating one
            // view per item.
            row = adapter.getView(i, row, parent);
            row.measure(spec, spec);
            // Stops early at the cap. With rows of 120, 400 and 90 and a cap of 300, the second
            // row returns 300 and the third is never measured.
            if (row.getMeasuredWidth() >= maxAllowedWidth) return maxAllowedWidth;
            width = Math.max(width, row.getMeasuredWidth());
        }
        // An empty adapter gives 0.
        return width;
    }

    /** Icons are shown for every row when any visible item has one. */
    public static boolean shouldForceShowIcon(MenuBuilder menu) {
        // Only visible items are checked, so an icon on a hidden item forces nothing.
        for (MenuBuilder.Item item : menu.getVisibleItems()) if (item.icon != null) return true;
        return false;
    }
}
