// Stand-in for the Android system's part in running the app under Robolectric: it builds
// AppVpnService and hands its binder to bindService, gives VPN consent, starts the service when the
// app asks, and runs the main looper while the app's background work goes on.
package com.welnelin.securetun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

public class AndroidHost {
    public final Application application = RuntimeEnvironment.getApplication();
    /**
     * The service is created at once here, while Android creates it only when it is first bound or
     * started.
     */
    public final ServiceController<AppVpnService> service = Robolectric.buildService(AppVpnService.class).create();
    /** The state broadcasts seen, less their prefix: "state", or "state:message". */
    public final List<String> states = new CopyOnWriteArrayList<>();

    /** A fresh start of the app's process: its static state and the TUN device's are reset. */
    public AndroidHost() throws IOException {
        ShadowVpnBuilder.reset();
        HeaderTunnelSession.serverSelector = new ServerSelector();
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("CONNECTION_STATE").substring(MainFragment.STATE_ACTION.length());
                String message = intent.getStringExtra("CONNECTION_MESSAGE");
                states.add(message == null ? state : state + ":" + message);
            }
        }, new IntentFilter(MainFragment.STATE_ACTION));
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AppVpnService.class), service.get().binder);
        ShadowVpnService.setPrepareResult(null);
    }

    public AppVpnService.VpnBinder binder() {
        return (AppVpnService.VpnBinder) service.get().binder;
    }

    /** Stops the connection, if any, and waits for its task to end. */
    public void stopConnection() throws InterruptedException {
        binder().stopConnection();
        idleUntil(() -> !binder().isConnecting(), 10000);
    }

    /** Runs onStartCommand for each startService call the app made. */
    public void startRequestedServices() {
        while (shadowOf(application).getNextStartedService() != null) service.startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
