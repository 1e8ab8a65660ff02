/*
 * Positive action of the exit dialog built by MainClickListener. It sends the STOP action to
 * DnsVpnService and closes the activity together with its task, the same steps used when the VPN
 * is not running.
 */
package app.dns;

import android.content.DialogInterface;
import android.content.Intent;

import com.galneren.changer.DnsVpnService;
import com.galneren.changer.MainActivity;

public final class StopVpnListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public StopVpnListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(activity, DnsVpnService.class).setAction("com.galneren.changer.action.STOP");
        activity.startService(intent);
        activity.finishAndRemoveTask();
    }
}
