/*
 * On boot completed, restarts the tunnel for the stored selected profile, but only when the
 * auto_start preference is true, the selected id still matches a profile and VPN consent was
 * already granted; the main screen is opened first.
 */
package com.galneren.changer;

import data.ProfileStore;

import util.StreamUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import app.dns.DnsProfile;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        ProfileStore store = new ProfileStore(context, 20);
        if (!store.prefs.getBoolean("auto_start", false)) return;
        // A selected id that no longer matches a stored profile gives null and stops here.
        DnsProfile profile = store.findProfile(store.getSelectedId());
        if (profile == null) return;
        // VPN izni önceden alınmış olmalı; yoksa sessizce vazgeç, kullanıcıyı ekrana atma.
        if (VpnService.prepare(context) != null) return;
        // Uygulamayı ön plana getir, ardından tüneli başlat.
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
        StreamUtils.startTunnel(context, profile);
    }
}
