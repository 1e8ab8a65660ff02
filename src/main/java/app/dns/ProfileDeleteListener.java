/*
 * Runs when a deletion is confirmed. It removes every stored custom entry whose parsed id equals
 * the chosen profile's id from the "custom_profiles" set and writes the set back. It then gives
 * the adapter a fresh profile list and the connected id, and redraws the list.
 */
package app.dns;

import kotlin.collections.SetsKt;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.galneren.changer.MainActivity;
import data.ProfileStore;
import ui.ProfileAdapter;
import util.StreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class ProfileDeleteListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public final DnsProfile profile;

    public ProfileDeleteListener(MainActivity activity, DnsProfile profile) {
        this.activity = activity;
        this.profile = profile;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ProfileStore store = activity.store;
        String id = profile.id;
        SharedPreferences prefs = store.prefs;
        Set stringSet = prefs.getStringSet("custom_profiles", SetsKt.emptySet());
        // The set is copied because the instance from getStringSet must not be changed. Entries
        // that fail to parse give a null id and are kept.
        if (stringSet != null) {
            LinkedHashSet set = new LinkedHashSet(stringSet);
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                String entry = (String) iterator.next();
                DnsProfile stored = StreamUtils.parseProfile(entry);
                if (Objects.equals(stored != null ? stored.id : null, id)) {
                    iterator.remove();
                }
            }
            // apply() changes the in-memory preferences before it returns and writes to disk
            // later.
            prefs.edit().putStringSet("custom_profiles", set).apply();
        }
        ProfileAdapter adapter = activity.adapter;
        ArrayList list = activity.store.getProfiles();
        String selectedId = activity.getConnectedId();
        // The adapter receives the new list and the connected id before notifyDataSetChanged,
        // which makes it rebind every row.
        adapter.profiles = list;
        adapter.selectedId = selectedId;
        adapter.notifyDataSetChanged();
    }
}
