/*
 * Groups the findings of one DNS check into final fields that the constructor sets once, so a
 * result never changes after it is built. Latency is a boxed Long so that it can be absent too.
 */
package dns;

import java.util.List;

/** What one DnsCheckTask run found. Null fields were not found. */
public final class ProbeResult {
    public final String publicIp;
    public final List configured;
    public final String resolver;
    public final String secondary;
    public final Long latency;
    public final ProbeStatus verdict;

    public ProbeResult(String publicIp, List configured, String resolver, String secondary, Long latency, ProbeStatus verdict) {
        this.publicIp = publicIp;
        this.configured = configured;
        this.resolver = resolver;
        this.secondary = secondary;
        this.latency = latency;
        this.verdict = verdict;
    }
}
