package dns;

/** Verdict of a DNS check; DnsActionTask kind 3 shows it on the verify screen. */
public enum ProbeStatus {
    UNKNOWN,
    OFF,
    OK,
    MISMATCH
}
