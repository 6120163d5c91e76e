/*
 * Exercises the main screen end to end under Robolectric: each test builds MainActivity with an
 * AndroidHost and a local tunnel server, presses Connect and waits on the state text. Between them
 * they cover connecting and disconnecting, a blank servers field, the VPN consent step, the
 * session timer, waiting for a network and a revoked VPN. tearDown stops any connection and closes
 * the server.
 */
package com.welnelin.securetun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

/** The screen's jobs, from MainActivity with the service and the tunnel server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AndroidHost host;
    private TunnelServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = new TunnelServer(Map.of("<username>", "<password>"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets queued main-looper work, including the fragment's service binding, run before a
        // test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        host.stopConnection();
        server.close();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void pressConnect(String servers) {
        ((EditText) controller.get().findViewById(R.id.servers)).setText(servers);
        controller.get().findViewById(R.id.connect).performClick();
        // Robolectric only records startService calls, so the host is asked to start what the
        // click requested.
        host.startRequestedServices();
    }

    private void connect() throws Exception {
        pressConnect(server.address());
        // Waits for the state text to read "connected", with a limit of 10000.
        AndroidHost.idleUntil(() -> text(R.id.state).equals("connected"), 10000);
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        connect();
        assertEquals(controller.get().getString(R.string.disconnect), text(R.id.connect));
        // The traffic line is filled only while the fragment is bound, so its text shows the
        // binding worked.
        assertTrue(text(R.id.traffic).startsWith("Up "));
        controller.get().findViewById(R.id.connect).performClick();
        AndroidHost.idleUntil(() -> text(R.id.state).equals("disconnected"), 10000);
        assertEquals(controller.get().getString(R.string.connect), text(R.id.connect));
    }

    @Test
    public void emptyServersFieldStartsNothing() {
        pressConnect(" ");
        // A blank field is trimmed to empty, so only the field's error is shown and no service
        // start is recorded.
        assertNotNull(((EditText) controller.get().findViewById(R.id.servers)).getError());
        assertNull(shadowOf(host.application).getNextStartedService());
    }

    @Test
    public void asksForVpnConsentFirst() throws Exception {
        Intent consent = new Intent("consent");
        // prepare now returns an intent, so the press launches consent and starts no service until
        // the result arrives.
        ShadowVpnService.setPrepareResult(consent);
        pressConnect(server.address());
        assertNull(shadowOf(host.application).getNextStartedService());
        // Delivers RESULT_OK for the consent intent to onActivityResult, which starts the service.
        shadowOf(controller.get()).receiveResult(consent, Activity.RESULT_OK, null);
        host.startRequestedServices();
        AndroidHost.idleUntil(() -> text(R.id.state).equals("connected"), 10000);
    }

    @Test
    public void sessionTimerWarnsIsResetAndDisconnects() throws Exception {
        connect();
        NotificationManager notifications = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fifty minutes into the session the warning notification is posted and ten minutes are
        // shown as left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(50));
        assertEquals("Click here to reset timer",
                shadowOf(notifications).getNotification(9201).extras.getString("android.text"));
        assertEquals("10:00 left", text(R.id.time_left));

        // Stopping and starting the activity unbinds and rebinds; on rebinding, the running timer
        // is reset to a full hour.
        controller.pause().stop();
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("60:00 left", text(R.id.time_left));

        // Sixty-one minutes pass that full hour, so the session ends by itself and the host's
        // states include the finished-timer one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        AndroidHost.idleUntil(() -> text(R.id.state).equals("disconnected"), 10000);
        assertTrue(host.states.contains("connectiontimemillisfinished"));
    }

    @Test
    public void waitsForANetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the session waits instead of connecting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pressConnect(server.address());
        AndroidHost.idleUntil(() -> text(R.id.state).equals("waitingnetwork"), 10000);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        long changed = System.currentTimeMillis();
        // The connectivity broadcast must trigger the retry: connecting within 4000 ms after it
        // means the wait was cut short.
        host.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AndroidHost.idleUntil(() -> text(R.id.state).equals("connected"), 10000);
        assertTrue("connected before the 5 s wait ended", System.currentTimeMillis() - changed < 4000);
    }

    @Test
    public void revokedVpnStopsAndTheScreenShowsIt() throws Exception {
        connect();
        // LAST_CALL_TRANSACTION is the code VpnService's binder treats as a revoke, so this acts
        // like the system taking the VPN away.
        host.binder().transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), Parcel.obtain(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The button returns to Connect as soon as the looper idles, before the state text catches
        // up.
        assertEquals(controller.get().getString(R.string.connect), text(R.id.connect));
        AndroidHost.idleUntil(() -> text(R.id.state).equals("disconnected"), 10000);
    }
}
