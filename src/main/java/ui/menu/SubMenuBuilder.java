package ui.menu;

/** The menu behind an item; its header is that item's title. */
public class SubMenuBuilder extends MenuBuilder {
    public SubMenuBuilder(CharSequence headerTitle) {
        this.headerTitle = headerTitle;
    }
}
