package androidx.lifecycle;

import dns.DnsClient;

import java.util.concurrent.Callable;

/**
 * Asks a DNS server which resolver address reaches the outside: the "whoami" name answers with
 * the address of the resolver that asked for it. call() returns that address as dotted text, or
 * null without an A answer.
 */
public final class ResolverQuery implements Callable {
    public final int kind;
    public final String server;

    public ResolverQuery(int kind, String server) {
        this.kind = kind;
        this.server = server;
    }

    @Override
    public final Object call() {
        byte[] reply = DnsClient.queryUdp(server, "whoami.akamai.net");
        if (reply == null || reply.length < 12) return null;
        DnsClient client = DnsClient.INSTANCE;
        int questions = client.readUnsignedShort(reply, 4);
        int answers = client.readUnsignedShort(reply, 6);
        int i = 12;
        // Each question is a name followed by its type and class.
        for (int q = 0; q < questions; q++) i = client.skipName(reply, i) + 4;
        for (int a = 0; a < answers; a++) {
            // An answer is a name, type, class, a 4-byte TTL, the data length and the data.
            i = client.skipName(reply, i);
            if (i + 10 > reply.length) return null;
            int type = client.readUnsignedShort(reply, i);
            int length = client.readUnsignedShort(reply, i + 8);
            i += 10;
            if (i + length > reply.length) return null;
            if (type == 1 && length == 4) {
                return (reply[i] & 0xff) + "." + (reply[i + 1] & 0xff) + "." + (reply[i + 2] & 0xff) + "." + (reply[i + 3] & 0xff);
            }
            i += length;
        }
        return null;
    }
}
