package dns;

/** Verdict of a DNS check; VerifyActivity shows it by ordinal. */
public enum ProbeStatus {
    UNKNOWN,
    OFF,
    OK,
    MISMATCH
}
