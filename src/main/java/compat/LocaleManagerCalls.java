package compat;

import android.app.LocaleManager;
import android.os.LocaleList;

/** The LocaleManager calls (API 33), on a manager passed in as an Object. */
public final class LocaleManagerCalls {
    public static LocaleList getApplicationLocales(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }

    public static void setApplicationLocales(Object localeManager, LocaleList locales) {
        ((LocaleManager) localeManager).setApplicationLocales(locales);
    }
}
