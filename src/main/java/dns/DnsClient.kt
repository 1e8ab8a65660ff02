/*
 * Helpers for plain HTTP and DNS over UDP. fetchUrl fetches a short text body, and queryUdp sends
 * one A query built by buildQuery to port 53 and returns the raw reply. skipName and
 * readUnsignedShort walk the bytes of a DNS message. Both network helpers catch exceptions and
 * return null instead of throwing.
 */
package dns

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.security.SecureRandom
import java.util.Random

object DnsClient {
    /**
     * Query IDs come from a SecureRandom instance.
     */
    @JvmField val random: Random = SecureRandom()

    @JvmStatic fun fetchUrl(urlString: String): String? {
        var conn: HttpURLConnection? = null
        var stream: InputStream? = null
        return try {
            conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000; readTimeout = 5000; requestMethod = "GET"
                setRequestProperty("User-Agent", "DnsChangerTV")
            }
            // Any status outside 2xx returns null without reading the body.
            if (conn.responseCode !in 200..299) return null
            stream = conn.inputStream
            // The trimmed body is kept only if it is 1 to 63 characters long; otherwise null is
            // returned.
            stream.bufferedReader().readText().trim().takeIf { it.isNotEmpty() && it.length < 64 }
        } catch (e: Exception) { null } finally { runCatching { stream?.close() }; conn?.disconnect() }
    }

    @JvmStatic fun queryUdp(server: String, domain: String): ByteArray? {
        var socket: DatagramSocket? = null
        return try {
            // The ID is in the range 0 to 65535, which fills the 16-bit ID field of the header.
            val id = random.nextInt(0x10000)
            val query = buildQuery(domain, id)
            socket = DatagramSocket().apply { soTimeout = 5000 }
            val address = InetAddress.getByName(server)
            socket.send(DatagramPacket(query, query.size, address, 53))
            val buffer = ByteArray(4096)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            // A reply is accepted only if its first two bytes match the query ID. A reply shorter
            // than two bytes cannot hold an ID.
            if (packet.length < 2 || readUnsignedShort(buffer, 0) != id) return null
            // The copy trims the 4096-byte buffer down to the bytes actually received.
            buffer.copyOf(packet.length)
        } catch (e: Exception) { null } finally { socket?.runCatching { close() } }
    }

    /**
     * The result is a 12-byte header followed by one question. For example, "example.com" encodes
     * as 7 "example" 3 "com" 0, then QTYPE and QCLASS, for 29 bytes in total. Empty labels are
     * skipped, so a trailing dot gives the same bytes.
     */
    fun buildQuery(name: String, id: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(id shr 8); out.write(id and 0xFF)
        out.write(1); out.write(0)   // RD = 1
        out.write(0); out.write(1)   // QDCOUNT = 1
        out.write(0); out.write(0)   // ANCOUNT
        out.write(0); out.write(0)   // NSCOUNT
        out.write(0); out.write(0)   // ARCOUNT
        for (label in name.split(".")) {
            if (label.isEmpty()) continue
            val bytes = label.toByteArray(Charsets.UTF_8)
            out.write(bytes.size); out.write(bytes)
        }
        out.write(0); out.write(0); out.write(1) // end of name, QTYPE A
        out.write(0); out.write(1)               // QCLASS IN
        return out.toByteArray()
    }

    /**
     * This returns the index just past a name. A zero byte ends the name after one byte, and a
     * byte whose top two bits are both set is a compression pointer that ends it after two bytes.
     * For example, 3 "www" 0 starting at 12 returns 17.
     */
    fun skipName(data: ByteArray, start: Int): Int {
        var i = start
        while (i < data.size) {
            val len = data[i].toInt() and 0xFF
            when {
                len == 0 -> { i++; break }
                (len and 0xC0) == 0xC0 -> { i += 2; break }
                else -> i += len + 1
            }
        }
        return i
    }

    /**
     * The two bytes are read big-endian, so index + 1 must be inside the array.
     */
    fun readUnsignedShort(data: ByteArray, index: Int): Int =
        ((data[index].toInt() and 0xFF) shl 8) or (data[index + 1].toInt() and 0xFF)
}
