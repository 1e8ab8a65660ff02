/*
 * Exercises StandardMenuPopup under Robolectric against a two-level menu built in setUp: a header
 * titled Profil, one action item and a Plus submenu holding one action. Each test opens the popup
 * through show, which logs every action, callback and dismissal as a string in events. The tests
 * then drive the popup by item clicks or key events and check the exact order of those strings.
 * Picking an item logs its action before the dismissal and the close callback, while the menu key
 * logs the close callback before the dismissal.
 */
package ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galneren.changer.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StandardMenuPopupTest {
    View anchor;
    /**
     * Ordered log of item actions and popup callbacks. JUnit creates a fresh instance per test, so
     * each test starts with it empty.
     */
    final List<String> events = new ArrayList<>();
    MenuBuilder menu;
    SubMenuBuilder subMenu;

    @Before
    public void setUp() {
        // A real activity supplies a laid-out view to anchor the popup and the context its rows
        // are built with.
        anchor = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(com.galneren.changer.R.id.btn_custom);
        menu = new MenuBuilder();
        menu.headerTitle = "Profil";
        menu.add("Connecter", () -> events.add("connect"));
        // The submenu is kept so a test can reach the popup registered as its presenter.
        subMenu = menu.addSubMenu("Plus");
        subMenu.add("Supprimer", () -> events.add("delete"));
    }

    StandardMenuPopup show(boolean showTitle) {
        StandardMenuPopup popup = new StandardMenuPopup(0, 0, anchor.getContext(), anchor, menu, false);
        popup.setCallback(new MenuPresenterCallback() {
            @Override
            public void onCloseMenu(MenuBuilder closed, boolean all) {
                events.add("closed " + closed.headerTitle + " " + all);
            }

            @Override
            public boolean onOpenSubMenu(MenuBuilder opened) {
                events.add("opened " + opened.headerTitle);
                return true;
            }
        });
        popup.setOnDismissListener(() -> events.add("dismissed"));
        popup.setShowTitle(showTitle);
        popup.show();
        // Running pending main-looper tasks lets the list fill its rows before the tests inspect
        // child views.
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    @Test
    public void pickingAnItemRunsItAndClosesTheMenuForGood() {
        StandardMenuPopup popup = show(true);
        assertTrue(popup.isShowing());
        // The header row, then the two items.
        assertEquals(3, popup.getListView().getCount());
        assertEquals("Profil", ((TextView) popup.getListView().getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals("Connecter", ((TextView) popup.getListView().getChildAt(1).findViewById(android.R.id.title)).getText().toString());
        // Position 1 is Connecter because the header row takes position 0.
        popup.getListView().performItemClick(null, 1, 0);
        assertFalse(popup.isShowing());
        assertEquals(List.of("connect", "dismissed", "closed Profil true"), events);
        // Once dismissed, the popup refuses to be shown again.
        assertThrows(IllegalStateException.class, popup::show);
    }

    @Test
    public void pickingTheSubmenuOpensItInPlaceWithTheDismissListener() {
        StandardMenuPopup popup = show(false);
        // Without a title row, position 1 is the Plus submenu rather than Connecter.
        popup.getListView().performItemClick(null, 1, 1);
        assertFalse(popup.isShowing());
        // No dismissed entry appears: the parent closes with all set to false and its dismiss
        // listener does not fire.
        assertEquals(List.of("closed Profil false", "opened Plus"), events);
        // The submenu's popup is the first presenter registered on subMenu.
        StandardMenuPopup sub = (StandardMenuPopup) subMenu.presenters.get(0);
        assertTrue(sub.isShowing());
        assertSame(popup.anchorView, sub.anchorView);
        // Position 1 reaches Supprimer, so the submenu popup shows its own header row at position
        // 0.
        sub.getListView().performItemClick(null, 1, 0);
        // The dismiss listener carried over from the parent fires only when the submenu closes.
        assertEquals(List.of("closed Profil false", "opened Plus", "delete", "dismissed", "closed Plus true"), events);
    }

    @Test
    public void menuKeyDismisses() {
        StandardMenuPopup popup = show(false);
        // The key down is not consumed; only the key up dismisses the popup.
        assertFalse(popup.onKey(popup.getListView(), KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(popup.onKey(popup.getListView(), KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertFalse(popup.isShowing());
        assertEquals(List.of("closed Profil true", "dismissed"), events);
    }
}
