/*
 * Maps each main-screen button to an action on MainActivity, chosen by the mode given at
 * construction. The actions are: stop the VPN service, open the check screen for the selected
 * entry, open the custom entry screen for a result, toggle auto-start, or exit. Exit asks for
 * confirmation only while DnsVpnService.running is true; otherwise it stops the service and
 * removes the task at once.
 */
package app.dns;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galneren.changer.CustomDnsActivity;
import com.galneren.changer.DnsVpnService;
import com.galneren.changer.MainActivity;
import com.galneren.changer.R;
import com.galneren.changer.VerifyActivity;
import data.ProfileStore;

/**
 * Main screen action listeners.
 */
public final class MainClickListener implements View.OnClickListener {

    public final int mode;

    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // Stopping works by sending the service an Intent with the STOP action through
                // startService, not by calling stopService.
                Intent intent = new Intent(activity, DnsVpnService.class).setAction("com.galneren.changer.action.STOP");
                activity.startService(intent);
                return;
            }
            case 1: {
                ProfileStore store = activity.store;
                // When findProfile gives null, nothing is opened.
                DnsProfile profile = store.findProfile(store.getSelectedId());
                if (profile != null) {
                    activity.startActivity(new Intent(activity, VerifyActivity.class).putExtra("profile_id", profile.id));
                }
                return;
            }
            case 2:
                // CustomDnsClickListener replies with RESULT_OK and the new id in "profile_id".
                // That result comes back tagged with this request code.
                activity.startActivityForResult(new Intent(activity, CustomDnsActivity.class), MainActivity.CUSTOM_DNS_REQUEST);
                return;
            case 3: {
                SharedPreferences prefs = activity.store.prefs;
                // Reads the stored flag, or false when it is absent, inverts it, writes it back,
                // and then refreshes the label.
                boolean autoStart = !prefs.getBoolean("auto_start", false);
                prefs.edit().putBoolean("auto_start", autoStart).apply();
                activity.updateAutoStartLabel();
                return;
            }
            default:
                if (DnsVpnService.running) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getText(R.string.exit_title));
                    builder.setMessage(activity.getText(R.string.exit_message));
                    // Confirming passes control to StopVpnListener, which runs the same
                    // stop-and-exit steps as the branch below. Cancel only dismisses the dialog.
                    builder.setPositiveButton(activity.getText(R.string.exit_confirm), new StopVpnListener(activity));
                    builder.setNegativeButton(activity.getText(R.string.cancel), null);
                    builder.create().show();
                } else {
                    Intent intent = new Intent(activity, DnsVpnService.class).setAction("com.galneren.changer.action.STOP");
                    activity.startService(intent);
                    activity.finishAndRemoveTask();
                }
                return;
        }
    }
}
