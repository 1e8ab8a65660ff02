package ui.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** A menu: a header title and items, each running an action or opening a submenu. */
public class MenuBuilder {
    public final ArrayList<Item> items = new ArrayList<>();
    public final ArrayList<MenuPopup> presenters = new ArrayList<>();
    public CharSequence headerTitle;
    public boolean closing;

    public Item add(CharSequence title, Runnable action) {
        Item item = new Item(title, action, null);
        items.add(item);
        return item;
    }

    public SubMenuBuilder addSubMenu(CharSequence title) {
        SubMenuBuilder subMenu = new SubMenuBuilder(title);
        items.add(new Item(title, null, subMenu));
        return subMenu;
    }

    public void addMenuPresenter(MenuPopup presenter, Context context) {
        presenters.add(presenter);
    }

    public ArrayList<Item> getVisibleItems() {
        ArrayList<Item> visible = new ArrayList<>();
        for (Item item : items) if (item.visible) visible.add(item);
        return visible;
    }

    public boolean hasVisibleItems() {
        return !getVisibleItems().isEmpty();
    }

    /**
     * A picked item: its submenu opens through the presenter, or its action runs and the menu
     * closes. A submenu that can't open closes the menu too.
     */
    public boolean performItemAction(Item item, MenuPopup presenter) {
        if (item == null) return false;
        if (item.subMenu != null) {
            boolean shown = presenter.showSubMenu(item.subMenu);
            if (!shown) close(true);
            return shown;
        }
        if (item.action != null) item.action.run();
        close(true);
        return true;
    }

    /** Tells every presenter; a close that a presenter starts while closing is ignored. */
    public void close(boolean allMenusAreClosing) {
        if (closing) return;
        closing = true;
        for (MenuPopup presenter : new ArrayList<>(presenters)) presenter.onCloseMenu(this, allMenusAreClosing);
        closing = false;
    }

    public static final class Item {
        public final CharSequence title;
        public final Runnable action;
        public final SubMenuBuilder subMenu;
        public Drawable icon;
        public boolean visible = true;

        public Item(CharSequence title, Runnable action, SubMenuBuilder subMenu) {
            this.title = title;
            this.action = action;
            this.subMenu = subMenu;
        }
    }
}
