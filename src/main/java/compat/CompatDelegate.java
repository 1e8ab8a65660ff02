package compat;

import collection.IndexIterator;
import locale.LocaleListHolder;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/** The app's live delegates (held weakly) and the process-wide locale state. */
public abstract class CompatDelegate {
    /** WeakReferences to the live delegates, in the order they were made. */
    public static final Set activeDelegates = new AbstractSet() {
        final ArrayList items = new ArrayList();

        @Override
        public boolean add(Object reference) {
            return items.add(reference);
        }

        @Override
        public Iterator iterator() {
            return new IndexIterator(items);
        }

        @Override
        public int size() {
            return items.size();
        }
    };
    /** Locales the app asked for itself, or null. */
    public static volatile LocaleListHolder requestedLocales;
    /** Set once the one-time framework locale sync has been checked. */
    public static volatile boolean frameworkSyncChecked;
}
