/*
 * Immutable value type for one resolver entry: an id, a display name, up to two IPv4 addresses, a
 * description, and a flag that tells user-added entries from built-in ones. getServers turns the
 * two address fields into the list of non-blank addresses. equals and hashCode cover all six
 * fields. The static PRESETS list holds the built-in entries, each with custom set to false.
 */
package app.dns;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * DNS profile: a provider offering 1 or 2 IPv4 addresses.
 */
public final class DnsProfile {
    /**
     * The key used across storage and intents: custom saves and deletes match stored entries on
     * it, and it travels as the "profile_id" extra.
     */
    public final String id;
    public final String name;

    public final String primary;

    /**
     * May be an empty string, as custom entries allow; getServers then returns only the primary
     * address.
     */
    public final String secondary;
    public final String description;

    /**
     * True only for user-added entries. ProfileActionHandler shows the delete dialog only when
     * this is true.
     */
    public final boolean custom;

    public DnsProfile(String id, String name, String primary, String secondary, String description, boolean custom) {
        this.id = id;
        this.name = name;
        this.primary = primary;
        this.secondary = secondary;
        this.description = description;
        this.custom = custom;
    }

    /**
     * The list is ordered primary then secondary. Any blank value is
     * left out, so the list may have one entry.
     */
    public final ArrayList getServers() {
        Iterable iterable = CollectionsKt.listOf(new String[]{this.primary, this.secondary});
        ArrayList list = new ArrayList();
        for (Object server : iterable) {
            if (!StringsKt.isBlank((String) server)) {
                list.add(server);
            }
        }
        return list;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof DnsProfile)) {
            return false;
        }
        DnsProfile profile = (DnsProfile) object;
        if (!Objects.equals(this.id, profile.id)) {
            return false;
        }
        if (!Objects.equals(this.name, profile.name)) {
            return false;
        }
        if (!Objects.equals(this.primary, profile.primary)) {
            return false;
        }
        if (!Objects.equals(this.secondary, profile.secondary)) {
            return false;
        }
        if (!Objects.equals(this.description, profile.description)) {
            return false;
        }
        return this.custom == profile.custom;
    }

    @Override
    public final int hashCode() {
        // Folds the five string hashes with multiplier 31 in field order, then adds 1231 for true
        // or 1237 for false, the values Boolean.hashCode uses. This keeps it consistent with the
        // fields that equals compares.
        return ((this.description.hashCode() + ((this.secondary.hashCode() + ((this.primary.hashCode() + ((this.name.hashCode() + (this.id.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)
                + (this.custom ? 1231 : 1237);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DnsProfile(id=");
        sb.append(this.id);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", primary=");
        sb.append(this.primary);
        sb.append(", secondary=");
        sb.append(this.secondary);
        sb.append(", description=");
        sb.append(this.description);
        sb.append(", custom=");
        sb.append(this.custom);
        sb.append(")");
        return sb.toString();
    }

    static {
        // Built once when the class is initialised, before PRESETS is first read. Every preset has
        // custom false, so none of them is offered for deletion.
        PRESETS = CollectionsKt.listOf(new DnsProfile[]{new DnsProfile("cloudflare", "Cloudflare", "1.1.1.1", "1.0.0.1", "Le plus rapide en général, sans journalisation", false), new DnsProfile("google", "Google Public DNS", "8.8.8.8", "8.8.4.4", "Très fiable, disponible partout", false), new DnsProfile("quad9", "Quad9", "9.9.9.11", "149.112.112.112", "Filtre les domaines malveillants", false), new DnsProfile("adguard", "AdGuard DNS", "94.140.14.14", "94.140.15.15", "Bloque les publicités et les traqueurs", false), new DnsProfile("opendns", "OpenDNS", "208.67.222.222", "208.67.220.220", "Cisco OpenDNS, filtrage optionnel", false), new DnsProfile("hagezi", "HaGeZi DNS", "188.34.161.210", "159.69.155.94", "DNS gratuit avec bloqueur de pubs", false), new DnsProfile("xdp", "Xdp.es", "85.208.114.52", "85.208.114.52", "DNS espagnol anti blocage d'IP abusif", false), new DnsProfile("controld", "ControlD", "76.76.2.0", "76.76.10.0", "DNS Suisse respectueux de la vie privée", false), new DnsProfile("nextdns", "NextDNS", "45.90.28.0", "45.90.30.0", "DNS avec filtrage et confidentialité configurables", false), new DnsProfile("njalla", "Njalla DNS", "95.215.19.53", "95.215.19.54", "Resolveur orienté confidentialité", false)});
    }

    public static final List PRESETS;
}
