/*
 * Wraps a framework PopupWindow whose content is a DropDownListView created on the first show. The
 * caller sets the adapter, click listener, anchor, offsets, gravity, modal flag and content width
 * in public fields. show() reads them and either drops the popup under the anchor or, if it is
 * already showing, moves it. dismiss() hides the window but keeps the list, so a later show reuses
 * it.
 */
package widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

/** A PopupWindow showing a list under an anchor view, with offsets and gravity. */
public class ListPopupWindow {
    public final Context context;
    public final PopupWindow popupWindow;
    public DropDownListView dropDownList;
    public ListAdapter adapter;
    public AdapterView.OnItemClickListener itemClickListener;
    public boolean modal;
    public View anchorView;
    public int dropDownGravity = Gravity.NO_GRAVITY;
    public Rect epicenterBounds;
    public int horizontalOffset;
    public int verticalOffset;
    /**
     * WRAP_CONTENT lets the window size itself to the list until setContentWidth gives a pixel
     * width.
     */
    public int contentWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    public ListPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.context = context;
        this.popupWindow = new PopupWindow(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setContentWidth(int width) {
        contentWidth = width;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

    public void setVerticalOffset(int offset) {
        verticalOffset = offset;
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // Before the first show there is no list yet, and show() hands it the stored adapter then.
        if (dropDownList != null) dropDownList.setAdapter(adapter);
    }

    /** Shows the list under the anchor; while showing, moves it to the current offsets. */
    public void show() {
        if (dropDownList == null) {
            dropDownList = new DropDownListView(context);
            dropDownList.setAdapter(adapter);
            // itemClickListener is read only here, when the list is made, so a listener set after
            // the first show is not attached.
            dropDownList.setOnItemClickListener(itemClickListener);
            popupWindow.setContentView(dropDownList);
        }
        popupWindow.setWidth(contentWidth);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The epicenter is set only on API 29 and up; older devices show the popup without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) popupWindow.setEpicenterBounds(epicenterBounds);
        if (popupWindow.isShowing()) {
            // A width and height of -1 keep the current size, so only the anchor and offsets
            // change.
            popupWindow.update(anchorView, horizontalOffset, verticalOffset, -1, -1);
        } else {
            // modal decides whether the window takes focus; it is applied only when the window is
            // not yet showing.
            popupWindow.setFocusable(modal);
            popupWindow.showAsDropDown(anchorView, horizontalOffset, verticalOffset, dropDownGravity);
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
