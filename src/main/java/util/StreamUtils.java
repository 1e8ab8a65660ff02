package util;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.dns.DnsProfile;
import com.galneren.changer.DnsVpnService;

public final class StreamUtils {
    /**
     * Reads a stored "id|name|primary|secondary|description" entry as a custom profile; an empty
     * secondary stays empty. Anything without exactly five fields gives null.
     */
    public static DnsProfile parseProfile(String entry) {
        if (entry == null) return null;
        String[] fields = entry.split("\\|", -1);
        if (fields.length != 5) return null;
        return new DnsProfile(fields[0], fields[1], fields[2], fields[3], fields[4], true);
    }

    /**
     * The IPv4/UDP packet that carries payload from `from` port 53 to `to` port toPort. The UDP
     * checksum is left at 0 (none), which IPv4 allows.
     */
    public static byte[] buildResponse(byte[] from, byte[] to, int toPort, byte[] payload, int identification) {
        int length = 28 + payload.length;
        byte[] packet = new byte[length];
        packet[0] = 0x45;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        packet[4] = (byte) (identification >> 8);
        packet[5] = (byte) identification;
        packet[8] = 64;
        packet[9] = 17;
        System.arraycopy(from, 0, packet, 12, 4);
        System.arraycopy(to, 0, packet, 16, 4);
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += ((packet[i] & 0xff) << 8) | (packet[i + 1] & 0xff);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        packet[10] = (byte) (~sum >> 8);
        packet[11] = (byte) ~sum;
        packet[21] = 53;
        packet[22] = (byte) (toPort >> 8);
        packet[23] = (byte) toPort;
        packet[24] = (byte) ((8 + payload.length) >> 8);
        packet[25] = (byte) (8 + payload.length);
        System.arraycopy(payload, 0, packet, 28, payload.length);
        return packet;
    }

    /** Starts the tunnel for a profile, as a foreground-service start so a boot receiver may call it. */
    public static void startTunnel(Context context, DnsProfile profile) {
        Intent intent = new Intent(context, DnsVpnService.class)
                .putExtra("dns1", profile.primary)
                .putExtra("dns2", profile.secondary)
                .putExtra("label", profile.name);
        ContextCompat.startForegroundService(context, intent);
    }
}
