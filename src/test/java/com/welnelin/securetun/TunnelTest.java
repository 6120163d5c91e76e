/*
 * Drives the whole connection path under Robolectric through the binder. AndroidHost gives a fresh
 * service and records state broadcasts, TunnelServer is a real loopback server, and
 * ShadowVpnBuilder captures the VPN settings and the host end of the device. Each test starts a
 * connection from a JSON config and runs the main looper with idleUntil until a state shows up. It
 * then checks the recorded states, the builder's settings or the notification. tearDown runs after
 * every test, so no connection task or server port carries over.
 */
package com.welnelin.securetun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.DatagramPacket;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connection jobs, through AppVpnService's binder as the screen uses it. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    private AndroidHost host;
    private TunnelServer server;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // One account; refusedLoginIsShownAndNotRetried replaces this server with one whose
        // password differs.
        server = new TunnelServer(Map.of("<username>", "<password>"));
    }

    @After
    public void tearDown() throws Exception {
        // Waits until the binder is no longer connecting before the server is closed, so no task
        // outlives the test.
        host.stopConnection();
        server.close();
    }

    /**
     * servers is a comma-separated list of host:port entries. The MTU and the DNS flag are passed
     * as strings.
     */
    private void connect(String servers) throws Exception {
        host.binder().startConnection(new JSONObject().put("servers", servers)
                .put("vpn_mtu_size", "1400").put("vpn_google_dns", "true"));
    }

    /** A loopback address:port that refuses connections. */
    private static String refusingServer() throws Exception {
        // Binding port 0 picks a free port, and closing it at once leaves nothing listening there.
        try (ServerSocket closed = new ServerSocket(0)) {
            return "127.0.0.1:" + closed.getLocalPort();
        }
    }

    @Test
    public void connectsCarriesTrafficAndDisconnects() throws Exception {
        connect(server.address());
        AndroidHost.idleUntil(() -> host.states.contains("connected"), 10000);
        // States are kept in arrival order, so the first broadcast must be connecting.
        assertEquals("connecting", host.states.get(0));
        assertTrue(host.states.contains("connectionmessage:Welcome, <username>"));
        assertEquals(Arrays.asList("10.8.0.2/32"), ShadowVpnBuilder.addresses);
        assertEquals(Arrays.asList("10.8.0.2/32", "10.8.0.1/32", "0.0.0.0/0"), ShadowVpnBuilder.routes);
        assertEquals(1400, ShadowVpnBuilder.mtu);
        assertEquals(Arrays.asList("8.8.8.8"), ShadowVpnBuilder.dnsServers);
        assertEquals(48998, shadowOf(host.service.get()).getLastForegroundNotificationId());

        long uploaded = host.binder().getUploadedBytes();
        long downloaded = host.binder().getDownloadedBytes();
        byte[] request = {0x45, 0, 0, 32, 0, 1, 0, 0, 64, 1, 0, 0, 10, 8, 0, 2, 10, 8, 0, 1,
                8, 0, 0, 0, 0, 7, 0, 1, 'p', 'i', 'n', 'g'};
        // Fills the IPv4 header checksum at bytes 10-11 over bytes 0-19, then the ICMP checksum at
        // 22-23 over bytes 20-31.
        TunnelServer.checksum(request, 10, 0, 20);
        TunnelServer.checksum(request, 22, 20, 12);
        // Writing to hostEnd plays the part of a local app sending a packet into the device.
        ShadowVpnBuilder.hostEnd.write(ByteBuffer.wrap(request));
        DatagramPacket reply = new DatagramPacket(new byte[100], 100);
        // A 5-second timeout makes a lost reply fail the test instead of hanging it.
        ShadowVpnBuilder.hostEnd.socket().setSoTimeout(5000);
        ShadowVpnBuilder.hostEnd.socket().receive(reply);
        // The expected reply swaps bytes 12-15 with 16-19, sets byte 20 to 0 and redoes the ICMP
        // checksum. The header checksum stays valid because swapping two 32-bit words keeps the
        // one's-complement sum.
        byte[] expected = request.clone();
        System.arraycopy(request, 12, expected, 16, 4);
        System.arraycopy(request, 16, expected, 12, 4);
        expected[20] = 0;
        TunnelServer.checksum(expected, 22, 20, 12);
        assertEquals(Arrays.toString(expected), Arrays.toString(Arrays.copyOf(reply.getData(), reply.getLength())));
        // Only a lower bound is asserted, since other traffic can pass through the counters at the
        // same time.
        assertTrue(host.binder().getUploadedBytes() >= uploaded + request.length);
        assertTrue(host.binder().getDownloadedBytes() >= downloaded + request.length);

        host.binder().stopConnection();
        AndroidHost.idleUntil(() -> host.states.contains("disconnected"), 10000);
        assertFalse(host.states.contains("connectionerror"));
    }

    @Test
    public void refusedLoginIsShownAndNotRetried() throws Exception {
        // The setUp server is replaced so the stored password differs from the one the app sends.
        server.close();
        server = new TunnelServer(Map.of("<username>", "another password"));
        connect(server.address());
        AndroidHost.idleUntil(() -> host.states.contains("disconnected"), 10000);
        assertTrue(host.states.contains("connectionmessage:Wrong user name or password"));
        assertFalse(host.states.contains("connected"));
        assertFalse(host.states.contains("reconnecting"));
        // No device was established, so hostEnd stays null after the reset in AndroidHost.
        assertNull(ShadowVpnBuilder.hostEnd);
    }

    @Test
    public void unreachableServerMovesOnToTheNext() throws Exception {
        // The refusing address comes first, so the app must fail on it before reaching the working
        // server.
        connect(refusingServer() + "," + server.address());
        AndroidHost.idleUntil(() -> host.states.contains("connected"), 10000);
        assertEquals(Arrays.asList("connecting", "connectionmessage:Connection Failed", "reconnecting"),
                host.states.subList(0, 3));
    }

    @Test
    public void stickyRestartWithNoScreenIsRevokedAndDestroyed() throws Exception {
        // Starts the service as a restart with no screen bound; after revoke and destroy, the
        // connectivity receiver must no longer be registered.
        host.service.startCommand(0, 1);
        host.service.get().onRevoke();
        host.service.destroy();
        assertTrue(shadowOf(host.application).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof AppVpnService.ConnectivityReceiver));
    }

    @Test
    public void givesUpAfterTheLastRetry() throws Exception {
        connect(refusingServer());
        AndroidHost.idleUntil(() -> host.states.contains("reconnectionerror"), 30000);
        // Exactly 11 failed attempts must be reported before the app gives up.
        assertEquals(11, host.states.stream().filter("connectionmessage:Connection Failed"::equals).count());
        // On giving up, the foreground notification text changes to the reconnection timeout
        // string.
        assertEquals(host.service.get().getString(R.string.reconnection_timeout),
                shadowOf(host.service.get()).getLastForegroundNotification().extras.getString("android.text"));
    }
}
