package dns;

/** Receives the tunnel state that DnsVpnService publishes through InputRunnable. */
public interface UiListener {
    void updateStatus(boolean active, String label);
}
