package data;

import android.content.Context;
import android.content.SharedPreferences;

import app.dns.DnsProfile;
import kotlin.collections.SetsKt;
import util.StreamUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeSet;

/**
 * The app's settings: "selected_id", "auto_start" and the custom profiles, stored under
 * "custom_profiles" as "id|name|primary|secondary|description" strings.
 */
public final class ProfileStore {
    public final SharedPreferences prefs;
    public final int kind;

    public ProfileStore(Context context, int kind) {
        this.kind = kind;
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public final String getSelectedId() {
        return prefs.getString("selected_id", null);
    }

    /**
     * The presets, then the custom profiles in id order ("custom_" plus the creation time), so
     * the list keeps its order across reloads. Unreadable entries are left out.
     */
    public final ArrayList getProfiles() {
        ArrayList list = new ArrayList(DnsProfile.PRESETS);
        for (Object entry : new TreeSet(prefs.getStringSet("custom_profiles", SetsKt.emptySet()))) {
            DnsProfile profile = StreamUtils.parseProfile((String) entry);
            if (profile != null) list.add(profile);
        }
        return list;
    }

    public final DnsProfile findProfile(String id) {
        for (Object profile : getProfiles()) {
            if (Objects.equals(((DnsProfile) profile).id, id)) return (DnsProfile) profile;
        }
        return null;
    }
}
