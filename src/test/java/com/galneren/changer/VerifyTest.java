package com.galneren.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import dns.DnsClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class VerifyTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestNet.reset(app, TestNet.LOCAL, "custom_2|Autre|127.0.0.2||Mon DNS");
    }

    /**
     * Called with no arguments, this makes the network report an empty DNS server list.
     */
    void networkDns(String... servers) throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        List<InetAddress> addresses = new ArrayList<>();
        for (String server : servers) addresses.add(InetAddress.getByName(server));
        LinkProperties properties = new LinkProperties();
        properties.setDnsServers(addresses);
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
    }

    static void awaitCheck(VerifyActivity activity) throws InterruptedException {
        // Joining the thread is not enough: the views are read only after the main looper runs
        // what is queued on it.
        activity.checkThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static VerifyActivity check(String profileId) throws InterruptedException {
        // setup() creates and resumes the activity, which starts its check; profile_id picks the
        // stored profile to check.
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class, new Intent().putExtra("profile_id", profileId)).setup().get();
        awaitCheck(activity);
        return activity;
    }

    @Test
    public void verifiedWhenTheNetworkAsksTheProfilesServerAndRetryChecksAgain() throws Exception {
        DnsVpnService.running = true;
        networkDns("127.0.0.1");
        try (TestNet.Answerer answerer = new TestNet.Answerer()) {
            VerifyActivity activity = check("custom_1");
            assertEquals("Local", activity.title.getText().toString());
            assertEquals("Vérifié", activity.verdict.getText().toString());
            assertEquals("127.0.0.1", activity.valueConfigured.getText().toString());
            // The resolver value lists, one per line, the address the answerer reported and a name
            // for it.
            assertEquals("127.0.0.1\nlocalhost", activity.valueResolver.getText().toString());
            assertTrue(activity.valueLatency.getText().toString().matches("\\d+ ms"));
            assertEquals("Aucun", activity.valuePublicIp.getText().toString());
            assertTrue(activity.retryButton.isEnabled());

            activity.retryButton.performClick();
            // While a check runs, the verdict shows the in-progress text and retry stays disabled
            // until the check ends.
            assertEquals("Vérification…", activity.verdict.getText().toString());
            assertFalse(activity.retryButton.isEnabled());
            awaitCheck(activity);
            assertEquals("Vérifié", activity.verdict.getText().toString());
            // Each check asks twice: the resolver's address, then one timed query.
            assertEquals(4, answerer.answered);

            activity.findViewById(R.id.btn_connect).performClick();
            // The connect button closes the screen.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void otherVerdictsForAnotherServerTunnelOffAndNoNetworkDns() throws Exception {
        try (TestNet.Answerer answerer = new TestNet.Answerer()) {
            DnsVpnService.running = true;
            networkDns("127.0.0.1");
            assertEquals("Fonctionne", check("custom_2").verdict.getText().toString());

            DnsVpnService.running = false;
            // With the tunnel off the verdict is "DNS non actif" even though the network DNS still
            // matches custom_1.
            assertEquals("DNS non actif", check("custom_1").verdict.getText().toString());

            // Without network DNS the profile's own server is asked, but nothing can be confirmed.
            DnsVpnService.running = true;
            networkDns();
            VerifyActivity unknown = check("custom_1");
            assertEquals("État inconnu", unknown.verdict.getText().toString());
            assertEquals("Impossible de confirmer que ce réseau utilise Local", unknown.verdictDetail.getText().toString());
            // The configured value shows "Aucun" when the network lists no DNS server.
            assertEquals("Aucun", unknown.valueConfigured.getText().toString());
            assertEquals("127.0.0.1\nlocalhost", unknown.valueResolver.getText().toString());
        }
    }

    @Test
    public void fetchUrlReturnsAShortBodyOfASuccessfulAnswerOnly() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /long gets 64 characters, /missing gets a 404, and every other path gets an address
            // with surrounding whitespace.
            byte[] body = (path.equals("/long") ? "x".repeat(64) : " 203.0.113.7\n").getBytes();
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The leading space and trailing newline are trimmed from a successful body.
            assertEquals("203.0.113.7", DnsClient.fetchUrl(base + "/ip"));
            assertNull(DnsClient.fetchUrl(base + "/missing"));
            // The 64-character body gives null, just as the non-200 status does.
            assertNull(DnsClient.fetchUrl(base + "/long"));
        } finally {
            server.stop(0);
        }
    }
}
