package com.galneren.changer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dns.DnsClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The shadows replace protect and the Builder calls, so establish returns whatever TestNet.openTun
 * last prepared, and routes are recorded for checking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = {TestNet.ShadowTunService.class, TestNet.ShadowTunBuilder.class})
public class TunnelTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestNet.reset(app, TestNet.LOCAL);
    }

    static Intent tunnelIntent(String dns1) {
        // These are the extras the service reads; an empty secondary adds no route, as the revoke
        // test's single route shows.
        return new Intent().putExtra("dns1", dns1).putExtra("dns2", "").putExtra("label", "Local");
    }

    @Test
    public void tappingARowAsksConsentThenStartsTheTunnel() {
        MainActivity activity = MainActivityTest.start();
        // A non-null prepare result means consent is still needed, so the tap starts that intent
        // for a result instead of starting the service.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        activity.list.findViewHolderForAdapterPosition(10).itemView.performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("consent", consent.getAction());
        // Result code 0 (RESULT_CANCELED) counts as a refusal: a toast is shown and no service
        // starts.
        shadowOf(activity).receiveResult(consent, 0, null);
        assertEquals("Autorisation VPN refusée", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        activity.list.findViewHolderForAdapterPosition(10).itemView.performClick();
        Intent tunnel = shadowOf(app).getNextStartedService();
        assertEquals("127.0.0.1", tunnel.getStringExtra("dns1"));
        assertEquals("Local", tunnel.getStringExtra("label"));

        // No activity to ask consent with: the no-VPN dialog instead of a crash.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
        // starting the consent intent fails.
        shadowOf(app).checkActivities(true);
        activity.list.findViewHolderForAdapterPosition(10).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("VPN indisponible", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());

        // Tapping the active profile while connected opens the verify screen instead.
        DnsVpnService.running = true;
        activity.list.findViewHolderForAdapterPosition(10).itemView.performClick();
        Intent verify = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("custom_1", verify.getStringExtra("profile_id"));
    }

    @Test
    public void relaysAQueryThroughTheTunAndShowsConnected() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // openTun must run before the service starts, since it sets the descriptor that establish
        // returns.
        SocketChannel tun = TestNet.openTun();
        try (TestNet.Answerer answerer = new TestNet.Answerer()) {
            // startCommand(0, 1) passes start flags 0 and start id 1; the STOP later uses id 2.
            ServiceController<DnsVpnService> service = Robolectric.buildService(DnsVpnService.class, tunnelIntent("127.0.0.1").putExtra("dns2", "127.0.0.01")).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(DnsVpnService.running);
            // Only valid IPv4 servers are routed: a zero-padded part is refused.
            assertEquals(List.of("127.0.0.1/32"), TestNet.ShadowTunBuilder.routes);
            assertEquals("Connecté", activity.status.getText().toString());
            // The service's foreground notification was posted with id 1001.
            assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());

            byte[] query = DnsClient.INSTANCE.buildQuery("example.org", 0x1234);
            // The packet is a 20-byte IPv4 header plus an 8-byte UDP header plus the query, so the
            // DNS payload starts at offset 28.
            ByteBuffer packet = ByteBuffer.allocate(28 + query.length);
            packet.put(new byte[] {0x45, 0, 0, (byte) (28 + query.length), 0x12, 0x34, 0, 0, 64, 17, 0, 0, 10, 111, (byte) 222, 2, 127, 0, 0, 1});
            // The UDP header holds source port 40000, destination port 53, a length of 8 plus the
            // query, and a zero checksum.
            packet.putShort((short) 40000).putShort((short) 53).putShort((short) (8 + query.length)).putShort((short) 0).put(query).flip();
            tun.write(packet);

            ByteBuffer reply = ByteBuffer.allocate(3000);
            // The read runs on another thread, so a missing reply fails the test after 10 seconds
            // instead of blocking it.
            Executors.newSingleThreadExecutor().submit(() -> tun.read(reply)).get(10, TimeUnit.SECONDS);
            reply.flip();
            byte[] answer = Arrays.copyOf(reply.array(), reply.limit());
            assertEquals(1, answerer.answered);
            assertEquals(0x45, answer[0]);
            // The reply's length field matches the bytes actually read, and the next check shows
            // the IP id 0x1234 is kept.
            assertEquals(answer.length, reply.getShort(2));
            assertEquals(0x1234, reply.getShort(4));
            assertEquals(17, answer[9]);
            assertArrayEquals(new byte[] {127, 0, 0, 1, 10, 111, (byte) 222, 2}, Arrays.copyOfRange(answer, 12, 20));
            assertEquals(53, reply.getShort(20));
            // 40000 does not fit a signed short and reads back as -25536, so it is masked to its
            // unsigned value.
            assertEquals(40000, reply.getShort(22) & 0xffff);
            int sum = 0;
            // The ten 16-bit header words are summed as unsigned values and the carry is folded
            // back in; a correct IPv4 header checksum makes that total 0xffff.
            for (int i = 0; i < 20; i += 2) sum += reply.getShort(i) & 0xffff;
            assertEquals(0xffff, (sum & 0xffff) + (sum >> 16));
            // The answer carries the query's id and the answerer's A record for the asker.
            assertEquals(0x1234, reply.getShort(28));
            assertArrayEquals(new byte[] {127, 0, 0, 1}, Arrays.copyOfRange(answer, answer.length - 4, answer.length));

            // The disconnect button sends STOP; the service closes the tunnel and the screen follows.
            activity.disconnectButton.performClick();
            // The STOP intent from the button is not delivered on its own, so it is passed to the
            // same service with start id 2.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(DnsVpnService.running);
            assertEquals("Déconnecté", activity.status.getText().toString());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        }
    }

    @Test
    public void invalidServersOrNoTunStopTheService() {
        // 256 is outside the 0–255 range of an IPv4 part, so the service stops itself without
        // setting running.
        ServiceController<DnsVpnService> service = Robolectric.buildService(DnsVpnService.class, tunnelIntent("256.1.1.1")).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(DnsVpnService.running);

        // Because next is static, it could still hold an earlier test's descriptor; setting it to
        // null makes establish return nothing.
        TestNet.ShadowTunBuilder.next = null;
        service = Robolectric.buildService(DnsVpnService.class, tunnelIntent("127.0.0.1")).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(DnsVpnService.running);
    }

    @Test
    public void revokingTheVpnClosesTheTunnel() throws Exception {
        // This sets a descriptor for establish and clears the recorded routes; the test end is
        // closed at once because no packet is sent.
        TestNet.openTun().close();
        // A hand-typed address with spaces around it is routed trimmed.
        ServiceController<DnsVpnService> service = Robolectric.buildService(DnsVpnService.class, tunnelIntent(" 127.0.0.1 ")).create().startCommand(0, 1);
        assertTrue(DnsVpnService.running);
        assertEquals(List.of("127.0.0.1/32"), TestNet.ShadowTunBuilder.routes);
        // onRevoke is called directly, as the platform does when the VPN permission is taken away;
        // it must clear running, stop the service and drop the tunnel.
        service.get().onRevoke();
        assertFalse(DnsVpnService.running);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(service.get().getTunnel());
    }

    @Test
    public void bootStartsTheSelectedProfileOnlyWithAutoStart() {
        // custom_1 is selected but auto_start is still absent, so this first boot starts nothing.
        app.getSharedPreferences("settings", 0).edit().putString("selected_id", "custom_1").commit();
        Intent boot = new Intent("android.intent.action.BOOT_COMPLETED");
        new BootReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("settings", 0).edit().putBoolean("auto_start", true).commit();
        // Without earlier consent nothing starts at boot.
        ShadowVpnService.setPrepareResult(new Intent());
        new BootReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        new BootReceiver().onReceive(app, boot);
        // With both consent and auto-start, boot opens MainActivity and starts the tunnel with the
        // selected profile's primary server.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("127.0.0.1", shadowOf(app).getNextStartedService().getStringExtra("dns1"));
    }
}
