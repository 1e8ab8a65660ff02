/*
 * Handles the buttons of the custom entry screen. Mode 0 trims the three fields, validates them,
 * stores the entry in the "custom_profiles" string set of the store's preferences and returns its
 * id to the caller; any other mode only closes the screen. Storing is a read, copy, write cycle:
 * the stored set is copied, any entry with the same id is removed, the new encoded line is added,
 * and the whole set is written back.
 */
package app.dns;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.galneren.changer.CustomDnsActivity;
import com.galneren.changer.R;
import data.ProfileStore;
import util.CollectionUtils;
import util.StreamUtils;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Ecouteur de saisie d’une entrée personnalisée.
 */
public final class CustomDnsClickListener implements View.OnClickListener {

    /**
     * Set by the creator: 0 saves the entry, and every other value only finishes the activity.
     */
    public final int mode;

    public final CustomDnsActivity activity;

    public CustomDnsClickListener(CustomDnsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CustomDnsActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // Trimming comes first, so a name made only of spaces counts as empty, and an
                // address typed with stray spaces can still pass isValidIpv4.
                String name = StringsKt.trim(activity.nameField.getText().toString()).toString();
                String primary = StringsKt.trim(activity.primaryField.getText().toString()).toString();
                String secondary = StringsKt.trim(activity.secondaryField.getText().toString()).toString();
                // Checks run in the order name, primary, secondary. The first failure shows its
                // message and stores nothing. An empty secondary is accepted; only a non-empty one
                // must pass isValidIpv4.
                if (name.length() == 0) {
                    activity.showError(activity.getString(R.string.error_name));
                } else if (!CustomDnsActivity.isValidIpv4(primary)) {
                    activity.showError(activity.getString(R.string.error_primary));
                } else if (secondary.length() > 0 && !CustomDnsActivity.isValidIpv4(secondary)) {
                    activity.showError(activity.getString(R.string.error_secondary));
                } else {
                    // The id is built from the current time in milliseconds, so a clock reading of
                    // 123456789 gives the id "custom_123456789".
                    String id = "custom_" + System.currentTimeMillis();
                    String description = activity.getString(R.string.custom_description);
                    DnsProfile profile = new DnsProfile(id, name, primary, secondary, description, true);
                    ProfileStore store = activity.store;
                    SharedPreferences prefs = store.prefs;
                    // The set from getStringSet is copied into a LinkedHashSet before any change,
                    // because the SharedPreferences contract forbids changing the returned
                    // instance. The empty default is used when the key is absent.
                    Set stringSet = prefs.getStringSet("custom_profiles", SetsKt.emptySet());
                    LinkedHashSet set;
                    if (stringSet != null) {
                        set = new LinkedHashSet(stringSet);
                    } else {
                        set = new LinkedHashSet();
                    }
                    // Drop any stored entry that already has this id
                    Iterator iterator = set.iterator();
                    while (iterator.hasNext()) {
                        String entry = (String) iterator.next();
                        // An entry that parseProfile cannot read yields a null id, which never
                        // equals the new non-null id, so unreadable entries are kept.
                        DnsProfile stored = StreamUtils.parseProfile(entry);
                        if (Objects.equals(stored != null ? stored.id : null, profile.id)) {
                            iterator.remove();
                        }
                    }
                    // Stored as "id|name|primary|secondary|description"
                    set.add(CollectionUtils.joinToString(CollectionsKt.listOf(new String[]{id, name, primary, secondary, description}), "|", null, null, null, 62));
                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so the new set is already readable when finish() runs.
                    prefs.edit().putStringSet("custom_profiles", set).apply();
                    // The new id goes back so the caller can pick the saved
                    // profile.
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("profile_id", id));
                    activity.finish();
                }
                return;
            }
            default:
                activity.finish();
                return;
        }
    }
}
