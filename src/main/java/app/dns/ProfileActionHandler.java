package app.dns;

import com.galneren.changer.MainActivity;

/**
 * 0 selects the given profile. Other values offer deletion, which is only allowed for custom
 * profiles.
 */
public final class ProfileActionHandler extends U0.d_2 implements T0.l_2 {

    public final int mode;

    public final MainActivity activity;

    public ProfileActionHandler(MainActivity activity, int mode) {
        super(1);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object c(Object obj) {
        boolean handled = true;
        switch (mode) {
            case 0:
                activity.selectProfile((DnsProfile) obj);
                return L0.d_2.c;
            default: {
                DnsProfile profile = (DnsProfile) obj;
                // Returns false for presets, which cannot be deleted, and true once the
                // confirmation dialog is shown.
                if (!profile.custom) {
                    handled = false;
                } else {
                    F.l_2 builder = new F.l_2(activity);
                    e.d_2 params = (e.d_2) builder.b;
                    params.d = profile.name;
                    params.f = activity.getString(2131689530, profile.name);
                    params.g = params.a.getText(2131689529);
                    params.h = new ProfileDeleteListener(activity, profile);
                    params.i = params.a.getText(2131689520);
                    params.j = null;
                    builder.a().show();
                }
                return handled;
            }
        }
    }
}
