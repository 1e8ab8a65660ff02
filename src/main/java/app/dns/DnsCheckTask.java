/*
 * Reads the DNS servers the device is using, probes one of them, and reports the outcome to the
 * activity. run() first picks a server list from the connectivity service, then chooses a probe
 * target. It resolves an address through that target, reverse-looks it up, and times one UDP
 * query. It also fetches the public IP and compares the server list with the expected list to pick
 * a status. Everything is packed into one ProbeResult and posted to activity.mainHandler. Each
 * step catches its own exceptions, so a failed step leaves its value null instead of ending the
 * run.
 */
package app.dns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.lifecycle.ResolverQuery;

import com.galneren.changer.VerifyActivity;

import dns.DnsClient;
import dns.ProbeResult;
import dns.ProbeStatus;

import app.sytetec.task.DnsActionTask;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

// =====================================================================
//  后台校验：查询当前在用的 DNS，并与期望的 DNS 比对
// =====================================================================
// 过程：
//   1) 从系统网络属性读「当前 DNS」：优先活动网络，回退全量网络；
//   2) 经所测 DNS 查询得到一个地址，并反查其主机名；
//   3) 延迟测量：向所测 DNS 查询随机域名，记录往返耗时；
//   4) 获取本机公网 IP，并判定当前 DNS 是否在期望列表中。
public final class DnsCheckTask implements Runnable {

    /**
     * The expected list is kept by reference, not copied. isEnabled only affects the status; every
     * probe still runs when it is false.
     */
    public DnsCheckTask(final VerifyActivity activity, final List<String> expected, final boolean isEnabled) {
        this.activity = activity;
        this.expected = expected;
        this.isEnabled = isEnabled;
    }

    @Override
    public void run() {
        final ProbeResult result;
        final Context ctx = activity.getApplicationContext();

        // ---- a) 当前 DNS：优先活动网络，回退全量网络 ----
        final Object service = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, so the cast is guarded; a null manager leaves dns as
        // the empty list.
        final ConnectivityManager cm =
            service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
        List<String> dns = Collections.emptyList();
        if (cm != null) {
            try {
                List<String> activeSrv = null;
                // getActiveNetwork needs API 23, so older devices go straight to the full network
                // scan.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final Network an = cm.getActiveNetwork();
                    if (an != null) {
                        final LinkProperties lp = cm.getLinkProperties(an);
                        final List<InetAddress> al = lp != null ? lp.getDnsServers() : null;
                        if (al != null && !al.isEmpty()) {
                            final List<String> s = new ArrayList<>();
                            for (final InetAddress ad : al) {
                                final String h = ad.getHostAddress();
                                if (h != null) s.add(h);
                            }
                            activeSrv = s;
                        }
                    }
                }
                if (activeSrv != null) {
                    dns = activeSrv;
                } else {
                    // 兜底：全网扫描。带 DNS 的 VPN 网络命中即止；否则取第一条有 DNS 的网络。
                    List<String> vpnSrv = null;
                    List<String> anySrv = Collections.emptyList();
                    for (final Network n : cm.getAllNetworks()) {
                        final LinkProperties lp = cm.getLinkProperties(n);
                        if (lp == null) continue;
                        final List<InetAddress> al = lp.getDnsServers();
                        if (al == null) continue;
                        final List<String> s = new ArrayList<>();
                        for (final InetAddress ad : al) {
                            final String h = ad.getHostAddress();
                            if (h != null) s.add(h);
                        }
                        if (s.isEmpty()) continue;
                        final NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                        final boolean isVpn = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                        if (isVpn) { vpnSrv = s; break; }
                        if (anySrv.isEmpty()) anySrv = s;
                    }
                    dns = vpnSrv != null ? vpnSrv : anySrv;
                }
            } catch (final Exception ignore) { }
        }

        // 读不到系统 DNS 时，以期望列表中的第一个 DNS 作为测量对象
        final String systemDns = dns.isEmpty() ? null : dns.get(0);
        final String probeDns = systemDns != null
            ? systemDns
            : (expected.isEmpty() ? null : expected.get(0));

        // ---- b) 经所测 DNS 查询地址，再反查主机名；反查结果与地址相同视为无结果 ----
        String resolvedIp = null;
        if (probeDns != null) {
            // Whatever call() returns is cast to String; any exception, including a failed cast,
            // leaves resolvedIp null and skips the reverse lookup.
            try { resolvedIp = (String) new ResolverQuery(1, probeDns).call(); } catch (final Exception ignore) { }
        }
        String resolvedHost = null;
        if (resolvedIp != null) {
            try {
                // getCanonicalHostName returns the textual address when no name is found, which is
                // why equality is treated as no result.
                resolvedHost = InetAddress.getByName(resolvedIp).getCanonicalHostName();
                if (Objects.equals(resolvedHost, resolvedIp)) resolvedHost = null;
            } catch (final Exception ignore) {
                resolvedHost = null;
            }
        }

        // ---- c) 延迟测量：向所测 DNS 查询随机域名（单次往返） ----
        Long latencyMs = null;
        if (probeDns != null) {
            try {
                // Math.abs(Integer.MIN_VALUE) stays negative, so the label can carry an extra
                // minus sign.
                final String probeDomain = "check-" + Math.abs(DnsClient.random.nextInt()) + ".resolver-check.example";
                final long t0 = System.nanoTime();
                // Latency is set only when queryUdp returns non-null. Integer division truncates,
                // e.g. 23,900,000 ns gives 23 ms.
                if (DnsClient.queryUdp(probeDns, probeDomain) != null) latencyMs = (System.nanoTime() - t0) / 1_000_000;
            } catch (final Exception ignore) { }
        }

        // ---- d) 经 api.ipify.org / ifconfig.me 获取本机公网 IP ----
        String pubIp = null;
        try {
            // The second service is tried only when the first returns null; an exception from the
            // first skips both.
            pubIp = DnsClient.fetchUrl("https://api.ipify.org");
            if (pubIp == null) pubIp = DnsClient.fetchUrl("https://ifconfig.me/ip");
        } catch (final Exception ignore) { }

        // 判定：未启用 → OFF；任一列表为空 → UNKNOWN；有交集 → OK，否则 MISMATCH
        final ProbeStatus status;
        if (!isEnabled) {
            status = ProbeStatus.OFF;
        } else if (dns.isEmpty() || expected.isEmpty()) {
            status = ProbeStatus.UNKNOWN;
        } else {
            boolean hit = false;
            for (final String d : dns) if (expected.contains(d)) { hit = true; break; }
            status = hit ? ProbeStatus.OK : ProbeStatus.MISMATCH;
        }
        result = new ProbeResult(pubIp, dns, resolvedIp, resolvedHost, latencyMs, status);
        // 线程已被中断时不再回传结果
        if (!Thread.currentThread().isInterrupted()) {
            // Posting to mainHandler runs the result delivery on that handler's thread, not on the
            // thread that ran the probes.
            activity.mainHandler.post(new DnsActionTask(activity, 3, result));
        }
    }

    public final VerifyActivity activity;
    public final List<String> expected;
    public final boolean isEnabled;
}
