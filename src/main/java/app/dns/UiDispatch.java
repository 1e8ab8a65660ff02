/*
 * Holds the process-wide listener list that InputRunnable notifies, and a Handler bound to the
 * main looper for posting work to the UI thread.
 */
package app.dns;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class UiDispatch {
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
