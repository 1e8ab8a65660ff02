package storage;

import android.content.Context;

/** The app's own record of its chosen locales. */
public final class LocaleStorage {
    /** The stored language tags ("fr-FR,en"), or "" when none are stored. */
    public static String readLocales(Context context) {
        return context.getSharedPreferences("app_locales", Context.MODE_PRIVATE).getString("locales", "");
    }
}
