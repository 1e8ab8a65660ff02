/*
 * A single Runnable with two jobs, chosen by the constructor used. The View constructor sets mode
 * 1, and run then asks for the soft keyboard for that view. The boolean-and-message constructor
 * sets mode 0, and run then passes both values to each listener in UiDispatch.listeners. Both jobs
 * touch views or UI listeners, which belong on the main thread served by UiDispatch.mainHandler.
 */
package app.dns;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import dns.UiListener;

import java.util.concurrent.CopyOnWriteArrayList;

public final class InputRunnable implements Runnable {
    public final int mode;
    public final Object target;
    /**
     * Only the message constructor sets this. The View constructor leaves it false, so a keyboard
     * request always skips the insets-controller branch and goes straight to InputMethodManager.
     */
    public final boolean flag;

    public InputRunnable(View view) {
        mode = 1;
        target = view;
        flag = false;
    }

    public InputRunnable(boolean state, String message) {
        mode = 0;
        this.flag = state;
        this.target = message;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // The default branch covers mode 1, the only other value any constructor sets.
            default: {
                View view = (View) target;
                if (flag) {
                    WindowInsetsControllerCompat controller;
                    // Below API 30 the activity's window has to be found by hand. From API 30 on,
                    // ViewCompat returns the controller directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Walk the context chain up to the hosting activity
                        Context context = view.getContext();
                        while (true) {
                            if (context instanceof ContextWrapper) {
                                if (!(context instanceof Activity)) {
                                    context = ((ContextWrapper) context).getBaseContext();
                                    continue;
                                }
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    controller = new WindowInsetsControllerCompat(window, view);
                                    break;
                                }
                            }
                            // Reached when the context chain ends without an Activity, or when the
                            // activity has no window. run then falls back to InputMethodManager.
                            controller = null;
                            break;
                        }
                    } else {
                        controller = ViewCompat.getWindowInsetsController(view);
                    }
                    if (controller != null) {
                        // Returning here skips the InputMethodManager request below, so the
                        // keyboard is asked for only once.
                        controller.show(WindowInsetsCompat.Type.ime());
                        return;
                    }
                }
                Context context = view.getContext();
                int sdk = Build.VERSION.SDK_INT;
                Object manager;
                // From API 23 on, ContextCompat looks the service up by class. Earlier versions
                // first resolve the service name and then fetch the service by that name.
                if (sdk >= Build.VERSION_CODES.M) {
                    manager = ContextCompat.getSystemService(context, InputMethodManager.class);
                } else {
                    String serviceName = ContextCompat.getSystemServiceName(context, InputMethodManager.class);
                    manager = serviceName != null ? context.getSystemService(serviceName) : null;
                }
                ((InputMethodManager) manager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                return;
            }
            case 0:
                // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed
                // during the loop do not disturb it.
                for (UiListener listener : (CopyOnWriteArrayList<UiListener>) UiDispatch.listeners) {
                    listener.updateStatus(flag, (String) target);
                }
        }
    }
}
