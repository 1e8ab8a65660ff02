/*
 * Relays one DNS query, captured by DnsVpnService, outside the tunnel and writes the answer back
 * into it. It reads the addresses, header length, UDP source port and identification from the raw
 * IPv4 packet. It sends the query over a protected socket to the original destination on port 53,
 * waits up to six seconds for one reply, wraps the reply with StreamUtils.buildResponse, and
 * writes it under service.outputLock. Any failure is logged, and the socket is always closed.
 */
package app.dns;

import android.util.Log;

import com.galneren.changer.DnsVpnService;
import util.ArrayUtils;
import util.StreamUtils;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public final class SyteTecTask implements Runnable {
    public final DnsVpnService service;
    public final byte[] packet;
    public final byte[] query;
    public final FileOutputStream output;

    public SyteTecTask(DnsVpnService service, byte[] packet, byte[] query, FileOutputStream output) {
        this.service = service;
        this.packet = packet;
        this.query = query;
        this.output = output;
    }

    @Override
    public final void run() {
        // Bytes 12 to 15 of the IPv4 header hold the source address, and bytes 16 to 19 hold the
        // destination address.
        byte[] sourceAddress = ArrayUtils.copyRange(packet, 12, 16);
        byte[] destinationAddress = ArrayUtils.copyRange(packet, 16, 20);
        // IPv4 header length, then the UDP source port and the IP identification field
        int headerLength = (packet[0] & 0xf) * 4;
        int sourcePort = packet[headerLength + 1] & 0xff | (packet[headerLength] & 0xff) << 8;
        int identification = packet[5] & 0xff | (packet[4] & 0xff) << 8;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Traffic from an unprotected socket would be routed back into the VPN. When protect
            // fails, the query is dropped with no reply.
            if (!service.protect(socket)) {
                Log.w("DnsVpnService", "protect() a echoue");
            } else {
                socket.setSoTimeout(6000);
                InetAddress server = InetAddress.getByAddress(destinationAddress);
                socket.send(new DatagramPacket(query, query.length, server, 53));
                byte[] buffer = new byte[8192];
                DatagramPacket response = new DatagramPacket(buffer, 8192);
                socket.receive(response);
                byte[] payload = Arrays.copyOf(buffer, response.getLength());
                // The addresses are passed in the reverse order of the query packet, together with
                // the client's port and the query's identification.
                byte[] reply = StreamUtils.buildResponse(destinationAddress, sourceAddress, sourcePort, payload, identification);
                // The lock stops replies from concurrent relay tasks from interleaving in the
                // shared tunnel stream.
                synchronized (service.outputLock) {
                    output.write(reply);
                    output.flush();
                }
            }
        } catch (Exception e) {
            // A receive timeout also lands here, so a server that stays silent just produces no
            // answer.
            Log.d("DnsVpnService", "relais DNS echoue: " + e.getMessage());
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
