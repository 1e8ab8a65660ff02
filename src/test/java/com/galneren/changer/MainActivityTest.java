/*
 * Drives the launcher and custom-profile screens under Robolectric and checks what they show and
 * store. Each test starts from TestNet.reset, which clears the tunnel's static state and writes
 * the stored custom profiles into the "settings" preferences that prefs reads back. start builds
 * MainActivity through its full lifecycle and drains the main looper, so posted work has run
 * before any assertion. A test that needs a different stored set or a connected tunnel changes
 * that state before calling start, because the activity reads it while starting.
 */
package com.galneren.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The 2000dp-tall screen lets the list lay out every row, so findViewHolderForAdapterPosition(10)
 * and the getChildCount loop reach the last row instead of getting nothing for a row off screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainActivityTest {
    /**
     * This is the same "settings" file that TestNet.reset writes, opened with mode 0
     * (MODE_PRIVATE), so tests can check what the screens stored.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // By default one custom profile, LOCAL, is stored, and it appears after the presets as row
        // 10; a test that needs another set calls reset again before start.
        TestNet.reset(RuntimeEnvironment.getApplication(), TestNet.LOCAL);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() has run create, start and resume; idling runs the tasks the activity posted
        // during them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * This throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if no view under root has the id.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherListsPresetsStatusAndVersion() {
        // No custom profiles are stored here, so the count of 10 is the presets alone.
        TestNet.reset(RuntimeEnvironment.getApplication());
        MainActivity activity = start();
        assertEquals(10, activity.list.getAdapter().getItemCount());
        assertEquals("Déconnecté", activity.status.getText().toString());
        assertEquals("Version 1.2", text(activity.list.getRootView(), R.id.text_version));
        assertEquals(View.GONE, activity.disconnectButton.getVisibility());
        // What the launcher screen shows, for the README's start command.
        System.out.println("== " + activity.getTitle() + " ==\n" + activity.status.getText() + " - " + activity.statusDetail.getText());
        // One line is printed per laid-out row, which on the tall screen is every row.
        for (int i = 0; i < activity.list.getChildCount(); i++) {
            View row = activity.list.getChildAt(i);
            System.out.println("  " + text(row, R.id.text_name) + "  [" + text(row, R.id.text_servers) + "]  " + text(row, R.id.text_description));
        }
        System.out.println(activity.autoStartButton.getText() + "   " + text(activity.list.getRootView(), R.id.text_version));
    }

    @Test
    public void storedCustomProfileFollowsThePresetsAndConnectedRowIsMarked() {
        // Two entries are stored but the count below is 11, not 12: the second entry adds no row.
        TestNet.reset(RuntimeEnvironment.getApplication(), TestNet.LOCAL, "custom_9|unreadable");
        // The selected id and the running flag together mark row 10 as connected; both are set
        // before start because the activity reads them while starting.
        prefs.edit().putString("selected_id", "custom_1").commit();
        DnsVpnService.running = true;
        MainActivity activity = start();
        assertEquals(11, activity.adapter.getItemCount());
        View row = activity.list.findViewHolderForAdapterPosition(10).itemView;
        assertEquals("Local", text(row, R.id.text_name));
        assertEquals("127.0.0.1", text(row, R.id.text_servers));
        assertTrue(row.isActivated());
        assertFalse(activity.list.findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertEquals("DNS actif : Local", activity.statusDetail.getText().toString());
        // RefreshRunnable, posted in onStart, focused the connected row.
        assertTrue(row.isFocused());
    }

    @Test
    public void addingCustomProfileValidatesStoresReturnsAndConnects() {
        // The stored set is empty, so the isEmpty check after the failed saves shows that none of
        // them wrote anything.
        TestNet.reset(RuntimeEnvironment.getApplication());
        MainActivity main = start();
        main.customButton.performClick();
        // The button starts CustomDnsActivity for a result; the same request intent builds that
        // screen here and later carries its result back.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        CustomDnsActivity custom = Robolectric.buildActivity(CustomDnsActivity.class, request).setup().get();
        custom.primaryField.setText("127.0.0.1");
        // Validation runs in a fixed order, as traced: the name first (a missing name fails even
        // with a valid primary), then the primary, then the secondary, and each failure keeps the
        // screen open.
        custom.findViewById(R.id.button_save).performClick();
        assertEquals("Entrez un nom", custom.error.getText().toString());
        custom.nameField.setText(" Maison ");
        custom.primaryField.setText("127.0.0.256");
        custom.findViewById(R.id.button_save).performClick();
        assertEquals("DNS primaire invalide", custom.error.getText().toString());
        custom.primaryField.setText("127.0.0.1");
        custom.secondaryField.setText("1..2.3");
        custom.findViewById(R.id.button_save).performClick();
        assertEquals("DNS secondaire invalide", custom.error.getText().toString());
        assertFalse(custom.isFinishing());
        assertTrue(prefs.getStringSet("custom_profiles", null).isEmpty());

        // An empty secondary is accepted and stored as an empty field between two pipes, and the
        // name is stored trimmed.
        custom.secondaryField.setText("");
        custom.findViewById(R.id.button_save).performClick();
        assertTrue(custom.isFinishing());
        Intent result = shadowOf(custom).getResultIntent();
        String id = result.getStringExtra("profile_id");
        assertEquals(id + "|Maison|127.0.0.1||DNS personnalisé", prefs.getStringSet("custom_profiles", null).iterator().next());

        // -1 is Activity.RESULT_OK; on it the launcher reloads the list to 11 rows, selects the
        // new id and starts the tunnel service with the new profile's primary server and name.
        shadowOf(main).receiveResult(request, -1, result);
        assertEquals(11, main.adapter.getItemCount());
        Intent tunnel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("127.0.0.1", tunnel.getStringExtra("dns1"));
        assertEquals("Maison", tunnel.getStringExtra("label"));
        assertEquals(id, prefs.getString("selected_id", null));
    }

    @Test
    public void cancelClosesTheCustomScreenWithoutResult() {
        // Nothing is added here, so the single entry counted below is still the LOCAL entry from
        // setUp.
        CustomDnsActivity custom = Robolectric.buildActivity(CustomDnsActivity.class).setup().get();
        custom.nameField.setText("Maison");
        custom.findViewById(R.id.button_cancel).performClick();
        assertTrue(custom.isFinishing());
        assertEquals(0, shadowOf(custom).getResultCode());
        assertEquals(1, prefs.getStringSet("custom_profiles", null).size());
    }

    @Test
    public void longPressDeletesCustomProfileAfterConfirmButNotPresets() {
        MainActivity activity = start();
        // Row 0 is a preset and its long press is not handled (false); row 10 is LOCAL, and its
        // long press opens the confirm dialog.
        assertFalse(activity.list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        assertTrue(activity.list.findViewHolderForAdapterPosition(10).itemView.performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Supprimer Local ?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, activity.adapter.getItemCount());
        assertTrue(prefs.getStringSet("custom_profiles", null).isEmpty());
    }

    @Test
    public void autoStartButtonFlipsTheSetting() {
        MainActivity activity = start();
        // auto_start is absent after reset, so the button starts off; each click flips both the
        // stored boolean and the label.
        assertEquals("Démarrage auto : désactivé", activity.autoStartButton.getText().toString());
        activity.autoStartButton.performClick();
        assertEquals("Démarrage auto : activé", activity.autoStartButton.getText().toString());
        assertTrue(prefs.getBoolean("auto_start", false));
        activity.autoStartButton.performClick();
        // The default passed is true, so this passes only if false is really stored.
        assertFalse(prefs.getBoolean("auto_start", true));
    }

    @Test
    public void exitStopsAtOnceWhenDisconnectedAndAsksFirstWhenConnected() {
        MainActivity idle = start();
        // When disconnected, close finishes at once and still sends the STOP action to the
        // service.
        idle.closeButton.performClick();
        assertTrue(idle.isFinishing());
        assertEquals("com.galneren.changer.action.STOP", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // This is set before start, so the second activity sees a running tunnel and asks for
        // confirmation before closing.
        DnsVpnService.running = true;
        MainActivity connected = start();
        connected.closeButton.performClick();
        assertFalse(connected.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Le tunnel DNS sera arrêté.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected.isFinishing());
        assertEquals("com.galneren.changer.action.STOP", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }
}
