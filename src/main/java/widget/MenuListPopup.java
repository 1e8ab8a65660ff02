package widget;

import android.content.Context;
import android.util.AttributeSet;

/** The list popup that shows a menu. */
public class MenuListPopup extends ListPopupWindow {
    public MenuListPopup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
