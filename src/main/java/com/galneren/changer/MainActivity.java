/*
 * Main screen that lists the stored DNS profiles, shows whether the tunnel is up from
 * DnsVpnService's static running flag and statusLabel, and starts connections. startConnect either
 * opens the verification screen for the already active profile, or saves the choice, asks for VPN
 * consent if needed and starts the tunnel. The consent answer comes back through onActivityResult,
 * which reads pendingConnect. While started, the activity sits in UiDispatch.listeners and
 * re-reads profiles and status on each onStart. Every place here that sets adapter.selectedId uses
 * the selected id only while the service runs.
 */
package com.galneren.changer;

import data.ProfileStore;

import util.StreamUtils;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dns.DnsProfile;
import app.dns.MainClickListener;
import app.dns.ProfileActionHandler;
import app.dns.UiDispatch;
import dns.UiListener;

import ui.ProfileAdapter;

import tasks.RefreshRunnable;

import java.util.Objects;

public final class MainActivity extends AppCompatActivity implements UiListener {
    /**
     * Request code for the system VPN consent screen launched by startConnect.
     */
    private static final int REQUEST_CODE_DEFAULT = 100;
    /**
     * Evaluates to 101. onActivityResult tells the consent and new profile results apart by these two
     * codes.
     */
    public static final int CUSTOM_DNS_REQUEST = REQUEST_CODE_DEFAULT + 1;

    public TextView status;
    public TextView statusDetail;
    public RecyclerView list;
    public Button disconnectButton;
    public Button customButton;
    public Button verifyButton;
    public Button autoStartButton;
    public Button closeButton;
    public ProfileAdapter adapter;

    public ProfileStore store;
    public DnsProfile pendingConnect;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.store = new ProfileStore(this, 20);

        this.status = findViewById(R.id.text_status);
        this.statusDetail = findViewById(R.id.text_status_detail);
        this.list = findViewById(R.id.list_profiles);
        this.disconnectButton = findViewById(R.id.btn_disconnect);
        this.customButton = findViewById(R.id.btn_custom);
        autoStartButton = findViewById(R.id.btn_auto_start);
        verifyButton = findViewById(R.id.btn_verify);
        this.closeButton = findViewById(R.id.btn_close);
        ((TextView) findViewById(R.id.text_version)).setText(getString(R.string.version_label, "1.2"));
        // Two ProfileActionHandler instances, told apart by the indexes 0 and 1, are passed to the
        // adapter along with the stored profile list.
        this.adapter = new ProfileAdapter(store.getProfiles(), new ProfileActionHandler(this, 0), new ProfileActionHandler(this, 1));
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        list.setAdapter(adapter);
        list.setHasFixedSize(false);
        // With no item animator, the frequent notifyDataSetChanged calls redraw rows without
        // change animations.
        list.setItemAnimator(null);

        disconnectButton.setOnClickListener(new MainClickListener(this, 0));
        verifyButton.setOnClickListener(new MainClickListener(this, 1));
        customButton.setOnClickListener(new MainClickListener(this, 2));
        autoStartButton.setOnClickListener(new MainClickListener(this, 3));
        this.closeButton.setOnClickListener(new MainClickListener(this, 4));
        updateAutoStartLabel();
        // Shows the state the service already had at creation, because registration in UiDispatch
        // only happens in onStart.
        updateStatus(DnsVpnService.running, DnsVpnService.statusLabel);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // addIfAbsent keeps a repeated onStart from registering this activity twice. onStop
        // removes it, so the activity stays in the list only while it is started.
        UiDispatch.listeners.addIfAbsent(this);
        // Profiles are reloaded here because they may have changed while the activity was stopped.
        adapter.profiles = store.getProfiles();
        adapter.selectedId = getConnectedId();
        adapter.notifyDataSetChanged();
        updateStatus(DnsVpnService.running, DnsVpnService.statusLabel);
        // The RefreshRunnable is queued on the list's message queue, so it runs after onStart has
        // returned.
        list.post(new RefreshRunnable(11, this));
    }

    @Override
    public final void onStop() {
        UiDispatch.listeners.remove(this);
        super.onStop();
    }

    public final void startConnect(DnsProfile profile) {
        // No reconnect happens when the service is running and the given profile is already the
        // selected one. Any other profile, or a stopped service, falls through to a new connect.
        if (DnsVpnService.running) {
            if (Objects.equals(profile.id, store.getSelectedId())) {
                // Aktif profil: yeniden bağlanmak yerine doğrulama ekranını aç.
                startActivity(new Intent(this, VerifyActivity.class).putExtra("profile_id", profile.id));
                return;
            }
        }
        // The choice is saved before consent is asked, so selected_id changes even if the user
        // then denies consent or prepare fails.
        store.prefs.edit().putString("selected_id", profile.id).apply();
        Intent prep;
        try {
            // prepare returns null when consent is already held, and otherwise an Intent for the
            // system consent screen. An exception here shows the no-VPN dialog and stops.
            prep = VpnService.prepare(this);
        } catch (Exception e) {
            new AlertDialog.Builder(this).setTitle(R.string.no_vpn_title).setMessage(R.string.no_vpn_summary).setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        if (prep != null) {
            // Kept for onActivityResult, which starts the tunnel with this profile once consent is
            // granted.
            pendingConnect = profile;
            try {
                startActivityForResult(prep, REQUEST_CODE_DEFAULT);
            } catch (Exception e) {
                new AlertDialog.Builder(this).setTitle(R.string.no_vpn_title).setMessage(R.string.no_vpn_summary).setPositiveButton(android.R.string.ok, null).show();
            }
        } else {
            // Consent is already held, so the tunnel starts at once.
            StreamUtils.startTunnel(this, profile);
        }
    }

    public final String getConnectedId() {
        // A stored selection counts as connected only while the service runs; otherwise this
        // returns null.
        return DnsVpnService.running ? store.getSelectedId() : null;
    }

    public final void updateAutoStartLabel() {
        autoStartButton.setText(getString(store.prefs.getBoolean("auto_start", false) ? R.string.auto_start_on : R.string.auto_start_off));
    }

    public final void updateStatus(boolean active, String label) {
        // Without a label from the service, the selected profile's name is used, and "-" is shown
        // when no such profile exists.
        if (label == null) {
            var profile = store.findProfile(store.getSelectedId());
            label = profile != null ? profile.name : null;
        }
        if (active) {
            status.setText(R.string.status_connected);
            status.setTextColor(ContextCompat.getColor(this, R.color.status_connected));
            statusDetail.setText(getString(R.string.status_connected_detail, label != null ? label : "-"));
            this.disconnectButton.setVisibility(View.VISIBLE);
            verifyButton.setVisibility(View.VISIBLE);
        } else {
            status.setText(R.string.status_disconnected);
            status.setTextColor(ContextCompat.getColor(this, R.color.status_disconnected));
            statusDetail.setText(R.string.status_disconnected_detail);
            this.disconnectButton.setVisibility(View.GONE);
            verifyButton.setVisibility(View.GONE);
        }
        adapter.selectedId = active ? store.getSelectedId() : null;
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a custom profile result, the list is refreshed first. A RESULT_OK carrying a known
        // "profile_id" then reconnects through startConnect, which may ask for consent again.
        if (requestCode != REQUEST_CODE_DEFAULT) {
            if (requestCode == CUSTOM_DNS_REQUEST) {
                adapter.profiles = store.getProfiles();
                adapter.selectedId = getConnectedId();
                adapter.notifyDataSetChanged();
                if (resultCode == RESULT_OK) {
                    var profile = store.findProfile(data != null ? data.getStringExtra("profile_id") : null);
                    if (profile != null) this.startConnect(profile);
                }
            }
            return;
        }
        // pendingConnect is cleared before use, so a later consent result cannot start the same
        // profile again.
        var profile = pendingConnect;
        pendingConnect = null;
        if (resultCode == RESULT_OK && profile != null) {
            StreamUtils.startTunnel(this, profile);
        } else {
            // Denial, cancellation or a null pendingConnect all end with the permission-denied
            // toast.
            Toast.makeText(this, R.string.vpn_permission_denied, Toast.LENGTH_LONG).show();
        }
    }
}
