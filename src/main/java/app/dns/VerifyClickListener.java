/*
 * Routes the buttons of the check screen by the mode given at construction. Mode 0 starts the
 * check on VerifyActivity, and every other mode closes the screen.
 */
package app.dns;

import android.view.View;

import com.galneren.changer.VerifyActivity;

/**
 * Ecouteur des boutons de l’écran de vérification.
 */
public final class VerifyClickListener implements View.OnClickListener {

    public final int mode;

    public final VerifyActivity activity;

    public VerifyClickListener(VerifyActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        VerifyActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.startCheck();
                return;
            default:
                activity.finish();
                return;
        }
    }
}
