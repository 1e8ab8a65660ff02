/*
 * Kotlin one-argument callback for list entries, chosen by mode. Mode 0 starts a connection with
 * the given entry. Any other mode offers to delete the entry, but only for custom entries, and
 * returns whether it showed the dialog.
 */
package app.dns;

import androidx.appcompat.app.AlertDialog;

import com.galneren.changer.MainActivity;
import com.galneren.changer.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ProfileActionHandler extends Lambda implements Function1 {

    public final int mode;

    public final MainActivity activity;

    public ProfileActionHandler(MainActivity activity, int mode) {
        super(1);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        // Returned boxed from the default branch: true when the dialog is shown, false for a
        // built-in entry, for which nothing appears.
        boolean handled = true;
        switch (mode) {
            case 0:
                activity.startConnect((DnsProfile) obj);
                return Unit.INSTANCE;
            default: {
                DnsProfile profile = (DnsProfile) obj;
                if (!profile.custom) {
                    handled = false;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(profile.name);
                    builder.setMessage(activity.getString(R.string.delete_question, profile.name));
                    // The deletion itself happens only when the positive button is pressed, in
                    // ProfileDeleteListener.
                    builder.setPositiveButton(activity.getText(R.string.delete), new ProfileDeleteListener(activity, profile));
                    builder.setNegativeButton(activity.getText(R.string.cancel), null);
                    builder.create().show();
                }
                return handled;
            }
        }
    }
}
