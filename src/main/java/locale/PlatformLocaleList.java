/*
 * Wraps an android.os.LocaleList unchanged; isEmpty asks the framework list directly.
 */
package locale;

import android.os.LocaleList;

/** A framework LocaleList. */
public final class PlatformLocaleList {
    public final LocaleList localeList;

    public PlatformLocaleList(LocaleList localeList) {
        this.localeList = localeList;
    }

    public boolean isEmpty() {
        return localeList.isEmpty();
    }
}
