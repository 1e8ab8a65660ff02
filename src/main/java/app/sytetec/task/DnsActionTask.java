/*
 * Runs one of five jobs chosen by `kind`, casting the untyped `owner` and `payload` to the classes
 * that job expects. Kind 0 posts a delayed `LocaleSetupTask` to the main looper. Kind 1 runs a
 * `Runnable` under a `ScopeGuard`. Kind 2 is the VPN tunnel read loop, which picks out IPv4 UDP
 * packets sent to port 53 and hands each one to the service's executor as a `SyteTecTask`. Kind 3
 * fills `VerifyActivity`'s result views from a `ProbeResult`, and every other kind applies a
 * `Typeface` to a `TypefaceCallback`. A caller must pair each kind with matching owner and payload
 * types, or the cast in that branch throws `ClassCastException`.
 */
package app.sytetec.task;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.dns.DnsProfile;
import app.dns.SyteTecTask;
import com.galneren.changer.DnsVpnService;
import com.galneren.changer.R;
import com.galneren.changer.VerifyActivity;
import compat.ScopeGuard;
import dns.ProbeResult;
import dns.ProbeStatus;
import fonts.TypefaceCallback;
import kotlin.jvm.internal.Intrinsics;
import util.ArrayUtils;
import util.CollectionUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DnsActionTask implements Runnable {
    /**
     * `kind` selects the branch in `run`. The classes that `owner` and `payload` must have depend
     * on the kind, as each case shows; kind 0 does not read `owner`.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;

    public DnsActionTask(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // From API 28 `Handler.createAsync` gives a handler whose messages are not held
                // back by synchronization barriers. Older versions fall back to a plain handler.
                // Both run on the main thread.
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // The delay is 5000 plus `nextInt(1000)`, so it is 5000 to 5999 ms. Kind 0 of
                // `LocaleSetupTask` then moves the profile write onto a background thread.
                handler.postDelayed(new LocaleSetupTask((Context) this.payload, 0), new Random().nextInt(1000) + 5000);
                return;
            }
            case 1: {
                Runnable runnable = (Runnable) this.payload;
                ScopeGuard scopeGuard = (ScopeGuard) this.owner;
                try {
                    runnable.run();
                    return;
                } finally {
                    scopeGuard.release();
                }
            }
            case 2: {
                DnsVpnService dnsVpnService = (DnsVpnService) this.owner;
                AtomicBoolean active = dnsVpnService.active;
                ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor) this.payload;
                // Both streams wrap the same tunnel descriptor. Reads take outgoing packets, and
                // the output stream is passed to each `SyteTecTask`, which writes through it.
                FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                byte[] buffer = new byte[3000];
                try {
                    try {
                        // The loop stops once the service clears `active` or the thread is
                        // interrupted. Both are checked only between reads, so a read that is
                        // blocked must return first.
                        while (active.get() && !Thread.currentThread().isInterrupted()) {
                            int read = fileInputStream.read(buffer);
                            // A read of 0 bytes goes round the loop again. A negative read means
                            // end of stream and returns, and the `finally` still closes both
                            // streams.
                            if (read <= 0) {
                                if (read < 0) {
                                    return;
                                }
                                continue;
                            }
                            // 28 is a minimal 20-byte IPv4 header plus an 8-byte UDP header.
                            // Anything shorter cannot hold a UDP datagram.
                            if (read < 28) {
                                continue;
                            }
                            // The packet is copied because `buffer` is reused by the next read
                            // while the executor task may still be running.
                            byte[] packet = Arrays.copyOf(buffer, read);
                            // Only IPv4 UDP packets addressed to port 53 are relayed
                            int version = (packet[0] >> 4) & 15;
                            if (version == 4) {
                                // The low nibble of byte 0 counts 32-bit words. For example, 0x45
                                // gives version 4 and 5 × 4 = 20 header bytes.
                                int headerLength = (packet[0] & 15) * 4;
                                // Byte 9 is the IP protocol field, and 17 means UDP. `headerLength
                                // + 8 <= read` ensures the whole UDP header was read, so the port
                                // bytes below are in range.
                                if (headerLength >= 20 && headerLength + 8 <= read && (packet[9] & 255) == 17) {
                                    int portOffset = headerLength + 2;
                                    // The destination port is the second 16-bit UDP field, in
                                    // big-endian order. With a 20-byte header it sits at bytes 22
                                    // and 23, and 0x00 0x35 gives 53.
                                    if ((((packet[portOffset] & 255) << 8) | (packet[portOffset + 1] & 255)) == 53) {
                                        int payloadOffset = headerLength + 8;
                                        // The DNS payload runs from the end of the UDP header to
                                        // the end of the read. A datagram with an empty payload is
                                        // skipped.
                                        byte[] dnsPayload = payloadOffset >= read ? new byte[0] : ArrayUtils.copyRange(packet, payloadOffset, read);
                                        if (dnsPayload.length != 0) {
                                            Executor executor = dnsVpnService.executor;
                                            // If the service has no executor, the packet is
                                            // dropped without a reply.
                                            if (executor != null) {
                                                executor.execute(new SyteTecTask(dnsVpnService, packet, dnsPayload, fileOutputStream));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Once `active` is false, a failing read is the expected result of
                        // shutdown, so only failures during active relaying are logged.
                        if (active.get()) {
                            Log.w("DnsVpnService", "boucle de relais interrompue", e);
                        }
                        return;
                    }
                } finally {
                    // Each stream is closed in its own `try`, so a failure closing the input does
                    // not skip closing the output.
                    try {
                        fileInputStream.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        fileOutputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
            case 3: {
                VerifyActivity verifyActivity = (VerifyActivity) this.owner;
                ProbeResult probeResult = (ProbeResult) this.payload;
                View progressView = verifyActivity.progress;
                // Each view is a Kotlin lateinit property.
                // `throwUninitializedPropertyAccessException` always throws, so the `throw null`
                // after it is never reached.
                if (progressView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progress");
                    throw null;
                }
                // The progress indicator is removed from the layout, and the retry
                // button is enabled and takes focus.
                progressView.setVisibility(View.GONE);
                View retryButton = verifyActivity.retryButton;
                if (retryButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("retryButton");
                    throw null;
                }
                retryButton.setEnabled(true);
                retryButton.requestFocus();
                // This placeholder text stands in for every probe value that is missing.
                String emptyText = verifyActivity.getString(R.string.state_verify_none);
                TextView configuredView = verifyActivity.valueConfigured;
                if (configuredView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("valueConfigured");
                    throw null;
                }
                List configured = probeResult.configured;
                String configuredText;
                if (configured.isEmpty()) {
                    configuredText = emptyText;
                } else {
                    // Addresses are joined with a dash padded by three spaces on each side, so two
                    // entries `a` and `b` show as "a   -   b".
                    configuredText = CollectionUtils.joinToString(configured, "   -   ", null, null, null, 62);
                }
                configuredView.setText(configuredText);
                TextView resolverView = verifyActivity.valueResolver;
                if (resolverView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("valueResolver");
                    throw null;
                }
                // The secondary resolver goes on a second line only when a primary resolver
                // exists. If `resolver` is null, `secondary` is ignored and the placeholder is
                // shown.
                String resolverText = probeResult.resolver;
                if (resolverText == null) {
                    resolverText = emptyText;
                } else {
                    String secondary = probeResult.secondary;
                    if (secondary != null) {
                        resolverText = String.format("%s\n%s", resolverText, secondary);
                    }
                }
                resolverView.setText(resolverText);
                TextView latencyView = verifyActivity.valueLatency;
                if (latencyView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("valueLatency");
                    throw null;
                }
                Long latency = probeResult.latency;
                String latencyText;
                // A present latency is formatted through a string resource. A null latency shows
                // the placeholder.
                if (latency == null || (latencyText = verifyActivity.getString(R.string.state_verify_latency, latency)) == null) {
                    latencyText = emptyText;
                }
                latencyView.setText(latencyText);
                TextView publicIpView = verifyActivity.valuePublicIp;
                if (publicIpView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("valuePublicIp");
                    throw null;
                }
                String publicIp = probeResult.publicIp;
                if (publicIp == null) {
                    publicIp = emptyText;
                }
                publicIpView.setText(publicIp);
                // The profile is read only by the UNKNOWN branch, which shows "-" when there is no
                // profile or it has no name.
                DnsProfile currentProfile = verifyActivity.profile;
                ProbeStatus status = probeResult.verdict;
                // A status other than these four, including null, leaves the verdict views as they
                // were, while the other fields above are still updated.
                if (status == ProbeStatus.UNKNOWN) {
                    TextView verdictView = verifyActivity.verdict;
                    if (verdictView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("verdict");
                        throw null;
                    }
                    verdictView.setText(R.string.verdict_unknown);
                    verdictView.setTextColor(ContextCompat.getColor(verifyActivity, R.color.status_warning));
                    TextView detailView = verifyActivity.verdictDetail;
                    if (detailView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("verdictDetail");
                        throw null;
                    }
                    String profileName;
                    if (currentProfile == null || (profileName = currentProfile.name) == null) {
                        profileName = "-";
                    }
                    detailView.setText(verifyActivity.getString(R.string.verdict_go_ip_for_network_state, profileName));
                } else if (status == ProbeStatus.OFF) {
                    TextView verdictView = verifyActivity.verdict;
                    if (verdictView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("verdict");
                        throw null;
                    }
                    verdictView.setText(R.string.verdict_not_text);
                    verdictView.setTextColor(ContextCompat.getColor(verifyActivity, R.color.status_not));
                    TextView detailView = verifyActivity.verdictDetail;
                    if (detailView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("verdictDetail");
                        throw null;
                    }
                    detailView.setText(R.string.verdict_not_desc);
                } else if (status == ProbeStatus.OK) {
                    TextView verdictView = verifyActivity.verdict;
                    if (verdictView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("verdict");
                        throw null;
                    }
                    verdictView.setText(R.string.verdict_verified);
                    verdictView.setTextColor(ContextCompat.getColor(verifyActivity, R.color.status_ok));
                    TextView detailView = verifyActivity.verdictDetail;
                    if (detailView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("verdictDetail");
                        throw null;
                    }
                    detailView.setText(R.string.verdict_verified_desc);
                } else if (status == ProbeStatus.MISMATCH) {
                    TextView verdictView = verifyActivity.verdict;
                    if (verdictView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("verdict");
                        throw null;
                    }
                    verdictView.setText(R.string.verdict_work_not);
                    // This branch uses the same status_ok color as OK. Only the texts
                    // differ.
                    verdictView.setTextColor(ContextCompat.getColor(verifyActivity, R.color.status_ok));
                    TextView detailView = verifyActivity.verdictDetail;
                    if (detailView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("verdictDetail");
                        throw null;
                    }
                    detailView.setText(R.string.verdict_work_not_desc);
                }
                return;
            }
            default:
                ((TypefaceCallback) this.owner).applyTypeface((Typeface) this.payload);
                return;
        }
    }
}
