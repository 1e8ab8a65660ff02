/*
 * Verification screen for the profile whose id arrives as the "profile_id" extra. startCheck sets
 * every value to a dash and the verdict to pending. It then runs a DnsCheckTask on a daemon thread
 * with the profile's servers and the current DnsVpnService.running flag. The retry and connect
 * buttons go to VerifyClickListener with the indexes 0 and 1. The current thread is kept in
 * checkThread, so a new check or onDestroy can interrupt it.
 */
package com.galneren.changer;

import data.ProfileStore;

import kotlin.collections.CollectionsKt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dns.DnsCheckTask;
import app.dns.DnsProfile;
import app.dns.VerifyClickListener;

import androidx.core.content.ContextCompat;

import java.util.List;

public final class VerifyActivity extends AppCompatActivity {
    public TextView title;
    public TextView verdict;
    public TextView verdictDetail;
    public ProgressBar progress;
    public TextView valueConfigured;
    public TextView valueResolver;
    public TextView valueLatency;
    public TextView valuePublicIp;
    public Button retryButton;

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Thread checkThread;
    public DnsProfile profile;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        // An unknown or missing id leaves profile null. The title then falls back to the
        // verify_title string, and the check gets an empty server list.
        this.profile = new ProfileStore(this, 20).findProfile(getIntent().getStringExtra("profile_id"));

        this.title = findViewById(R.id.verify_title);
        this.verdict = findViewById(R.id.verdict);
        this.verdictDetail = findViewById(R.id.verdict_detail);
        this.progress = findViewById(R.id.verify_progress);
        this.valueConfigured = findViewById(R.id.value_configured);
        this.valueResolver = findViewById(R.id.value_resolver);
        this.valueLatency = findViewById(R.id.value_latency);
        this.valuePublicIp = findViewById(R.id.value_public_ip);
        this.retryButton = findViewById(R.id.btn_retry);

        String name = this.profile != null ? this.profile.name : null;
        if (name == null) name = getString(R.string.verify_title);
        this.title.setText(name);

        retryButton.setOnClickListener(new VerifyClickListener(this, 0));
        findViewById(R.id.btn_connect).setOnClickListener(new VerifyClickListener(this, 1));

        startCheck();
    }

    public final void startCheck() {
        // Interrupting only asks the earlier check to stop. It is not awaited, so that check may
        // still be finishing when the new one starts.
        if (checkThread != null) checkThread.interrupt();

        progress.setVisibility(View.VISIBLE);
        retryButton.setEnabled(false);
        this.verdict.setText(R.string.verify_pending);
        this.verdict.setTextColor(ContextCompat.getColor(this, R.color.status_disconnected));
        this.verdictDetail.setText(R.string.verify_pending_detail);
        String dash = getString(R.string.verify_dash);
        valueConfigured.setText(dash);
        valueResolver.setText(dash);
        valueLatency.setText(dash);
        valuePublicIp.setText(dash);

        List servers = profile != null ? profile.getServers() : CollectionsKt.emptyList();
        // The running flag is read once here, and the task gets this value even if the service
        // changes during the check.
        var isRunning = DnsVpnService.running;
        Thread checkThread = new Thread(new DnsCheckTask(this, servers, isRunning), "dns-check");
        // As a daemon thread, the check does not keep the process alive.
        checkThread.setDaemon(true);
        checkThread.start();
        this.checkThread = checkThread;
    }

    @Override
    public final void onDestroy() {
        // Interrupts any running check when the screen is destroyed, and drops the reference.
        if (this.checkThread != null) this.checkThread.interrupt();
        this.checkThread = null;
        super.onDestroy();
    }
}
