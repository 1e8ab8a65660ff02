package compat;

import android.content.Context;

import java.lang.ref.WeakReference;

/** A delegate holding a context; making one registers it among the live delegates. */
public class ContextOwner extends CompatDelegate {
    public Context context;

    public ContextOwner(Context context) {
        this.context = context;
        activeDelegates.add(new WeakReference(this));
    }
}
