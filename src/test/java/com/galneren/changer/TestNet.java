/*
 * Provides the shared fixtures for the tunnel and verify tests: a reset of static app state,
 * Robolectric shadows for VpnService and its Builder, a fake TUN made from a Unix socket pair, and
 * a UDP DNS answerer. openTun prepares the descriptor that ShadowTunBuilder.establish hands to the
 * service, so it must run before the service starts. The shadows apply only in test classes that
 * list them in @Config.
 */
package com.galneren.changer;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import app.dns.UiDispatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Test stand-ins: the TUN device (a Unix socket pair), socket protection, and a DNS answerer on 127.0.0.1:53. */
public final class TestNet {
    /**
     * This is a stored entry in the id|name|primary|secondary|description form the custom screen
     * writes, with an empty secondary.
     */
    public static final String LOCAL = "custom_1|Local|127.0.0.1||Mon DNS";

    /** Fresh static state, VPN consent already given, and the given stored custom profiles. */
    public static void reset(Context context, String... customEntries) {
        // A null prepare result makes VpnService.prepare report that consent is already given.
        ShadowVpnService.setPrepareResult(null);
        DnsVpnService.running = false;
        DnsVpnService.statusLabel = null;
        UiDispatch.listeners.clear();
        // Set.of throws on duplicate entries, and with no arguments it stores an empty set; commit
        // writes synchronously, so an activity started next reads the new value.
        context.getSharedPreferences("settings", 0).edit().putStringSet("custom_profiles", Set.of(customEntries)).commit();
    }

    @Implements(VpnService.class)
    public static class ShadowTunService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            // Every socket is reported as protected and nothing else is done.
            return true;
        }
    }

    /** The TUN's configuration: routes are recorded, establish() hands out the test's descriptor. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        /**
         * This field is static, so it outlives a single test: establish returns whatever openTun
         * last set, or null.
         */
        public static ParcelFileDescriptor next;
        /**
         * openTun clears this list, so a test that checks routes must call openTun first.
         */
        public static final List<String> routes = new ArrayList<>();
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            routes.add(address + "/" + prefixLength);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            return next;
        }
    }

    /** Makes establish() hand out one end of a socket pair; returns the other end, the test's. */
    public static SocketChannel openTun() throws Exception {
        // A listener is bound in a fresh temp directory and connected to, which yields two
        // connected stream ends; once the pair exists the listener is closed.
        File dir = Files.createTempDirectory("tun").toFile();
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(new File(dir, "s").toPath()));
        SocketChannel testEnd = SocketChannel.open(server.getLocalAddress());
        SocketChannel tunEnd = server.accept();
        server.close();
        // The accepted channel's fd field is read by reflection, so the service can read and write
        // the tun end through a ParcelFileDescriptor.
        Field field = tunEnd.getClass().getDeclaredField("fd");
        field.setAccessible(true);
        FileDescriptor fd = (FileDescriptor) field.get(tunEnd);
        // An empty file is opened read-only only to build the ParcelFileDescriptor; the overrides
        // hand out the socket's descriptor instead, and closing it closes the tun end.
        File holder = new File(dir, "pfd");
        holder.createNewFile();
        ShadowTunBuilder.routes.clear();
        ShadowTunBuilder.next = new ParcelFileDescriptor(ParcelFileDescriptor.open(holder, ParcelFileDescriptor.MODE_READ_ONLY)) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public void close() throws IOException {
                tunEnd.close();
            }
        };
        return testEnd;
    }

    /** Answers every A query on 127.0.0.1:53 with the address of the asker (a "whoami" answer for any name). */
    public static final class Answerer implements AutoCloseable {
        public final DatagramSocket socket = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
        /**
         * This count is volatile so the test thread sees the increments made on the answering
         * thread.
         */
        public volatile int answered;

        public Answerer() throws IOException {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[512];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                        socket.receive(query);
                        int n = query.getLength();
                        // The reply is the whole query plus 16 bytes: a 12-byte answer record
                        // header and then the asker's 4-byte IPv4 address. Header bytes 2, 3 and 7
                        // are overwritten to turn the copy into a response with one answer.
                        byte[] reply = new byte[n + 16];
                        System.arraycopy(buffer, 0, reply, 0, n);
                        reply[2] = (byte) 0x81;
                        reply[3] = (byte) 0x80;
                        reply[7] = 1;
                        byte[] answer = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4};
                        System.arraycopy(answer, 0, reply, n, 12);
                        System.arraycopy(query.getAddress().getAddress(), 0, reply, n + 12, 4);
                        // The count is raised before sending, so a test that has already read the
                        // reply sees it.
                        answered++;
                        socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                    } catch (IOException closed) {
                        return;
                    }
                }
            }, "answerer");
            // As a daemon, the thread does not keep the JVM running if close is never called.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
