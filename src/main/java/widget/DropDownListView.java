package widget;

import android.content.Context;
import android.widget.ListView;

/** The list inside a ListPopupWindow. */
public class DropDownListView extends ListView {
    public DropDownListView(Context context) {
        super(context);
    }
}
