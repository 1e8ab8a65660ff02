package compat;

import android.os.LocaleList;

public final class LocaleListCalls {
    /** Comma-separated language tags ("fr-FR,en"); "" gives the empty list. */
    public static LocaleList forLanguageTags(String tags) {
        return LocaleList.forLanguageTags(tags);
    }
}
