/*
 * Wraps a PlatformLocaleList. EMPTY is one shared holder around the framework's empty LocaleList.
 */
package locale;

import android.os.LocaleList;

public final class LocaleListHolder {
    public static final LocaleListHolder EMPTY = new LocaleListHolder(new PlatformLocaleList(LocaleList.getEmptyLocaleList()));

    public final PlatformLocaleList list;

    public LocaleListHolder(PlatformLocaleList list) {
        this.list = list;
    }
}
