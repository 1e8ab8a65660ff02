/*
 * Feeds a menu's visible items to a list. Count, items and views are all read from
 * menu.getVisibleItems(), which is rebuilt on every call, so hiding an item changes the rows once
 * the list refreshes. The item id is simply the position.
 */
package ui.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/** The rows of a menu's visible items, from the given item layout (title and icon). */
public final class MenuAdapter extends BaseAdapter {
    public final MenuBuilder menu;
    public final LayoutInflater inflater;
    public final int itemLayout;
    public boolean forceShowIcon;

    public MenuAdapter(MenuBuilder menu, LayoutInflater inflater, boolean overflowOnly, int itemLayout) {
        this.menu = menu;
        this.inflater = inflater;
        this.itemLayout = itemLayout;
    }

    @Override
    public int getCount() {
        return menu.getVisibleItems().size();
    }

    @Override
    public MenuBuilder.Item getItem(int position) {
        return menu.getVisibleItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled instead of inflating a new one. Inflating with attachToRoot
        // false leaves adding the row to the list.
        View view = convertView != null ? convertView : inflater.inflate(itemLayout, parent, false);
        MenuBuilder.Item item = getItem(position);
        ((TextView) view.findViewById(android.R.id.title)).setText(item.title);
        ImageView icon = view.findViewById(android.R.id.icon);
        icon.setImageDrawable(item.icon);
        // While forceShowIcon is false the icon view is hidden even when the item has an icon.
        // While it is true, rows without an icon keep a visible but empty icon view, so all titles
        // line up.
        icon.setVisibility(forceShowIcon ? View.VISIBLE : View.GONE);
        return view;
    }
}
