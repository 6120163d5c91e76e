/*
 * Builds the connect screen from fragment_main and drives AppVpnService through the VpnBinder it
 * holds while started. A Connect press checks the servers field, gets VPN consent, starts the
 * service and, once bound, hands it a JSON config of servers, MTU and DNS choice. Broadcasts on
 * STATE_ACTION update the state, time-left and traffic texts. The running flag, set at start and
 * cleared by a "disconnected" state or serviceStopped, picks the button's label and what a press
 * does.
 */
package com.welnelin.securetun;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the servers, MTU and DNS settings, one Connect/Disconnect button, and the state,
 * time left and traffic that AppVpnService broadcasts. It is bound to the service while started.
 */
public class MainFragment extends Fragment implements ServiceConnection {
    /**
     * Used both as the broadcast action and as the prefix of each CONNECTION_STATE value, which
     * the receiver strips.
     */
    static final String STATE_ACTION = "headertun.connectionstate";
    private static final int VPN_CONSENT = 1;

    AppVpnService.VpnBinder vpn;
    /** A connection was started and has not reported "disconnected" yet. */
    boolean running = false;
    /** Consent was given; the connection starts once the service is bound. */
    private boolean startWhenBound = false;
    private EditText servers;
    private EditText mtu;
    private CheckBox googleDns;
    private Button connectButton;
    private TextView state;
    private TextView timeLeft;
    private TextView traffic;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example "headertun.connectionstateconnected" becomes the name "connected".
            showState(intent.getStringExtra("CONNECTION_STATE").substring(STATE_ACTION.length()),
                    intent.getStringExtra("CONNECTION_MESSAGE"));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        servers = view.findViewById(R.id.servers);
        mtu = view.findViewById(R.id.mtu);
        googleDns = view.findViewById(R.id.google_dns);
        connectButton = view.findViewById(R.id.connect);
        state = view.findViewById(R.id.state);
        timeLeft = view.findViewById(R.id.time_left);
        traffic = view.findViewById(R.id.traffic);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While running, a press stops the service through the binder instead of
                // connecting.
                if (running) {
                    vpn.stopService();
                } else {
                    connect();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver, new IntentFilter(STATE_ACTION));
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows once it is
        // bound.
        getActivity().bindService(new Intent(getActivity(), AppVpnService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        getActivity().unbindService(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
        // Cleared so update stops reading traffic from a binder that is no longer bound.
        vpn = null;
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        vpn = (AppVpnService.VpnBinder) service;
        vpn.setContext(getActivity());
        // Rebuilt from the service, since the fragment may be created again while a session runs.
        running = vpn.isConnecting() || vpn.timerRunning;
        // Opening the app while the session timer runs gives the session a full hour again.
        if (vpn.timerRunning) vpn.reset();
        // Finishes a start that consent allowed before the binding came up.
        if (startWhenBound) startConnection();
        update();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        vpn = null;
    }

    private void connect() {
        if (servers.getText().toString().trim().isEmpty()) {
            servers.setError(getString(R.string.servers_required));
            return;
        }
        // prepare returns null when consent was already given; the result handler is then called
        // directly, as if the user had agreed.
        Intent consent = VpnService.prepare(getActivity());
        if (consent != null) {
            startActivityForResult(consent, VPN_CONSENT);
        } else {
            onActivityResult(VPN_CONSENT, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_CONSENT && resultCode == Activity.RESULT_OK) {
            // Starting, not only binding, keeps the service alive after onStop unbinds it.
            getActivity().startService(new Intent(getActivity(), AppVpnService.class));
            startWhenBound = true;
            // When not bound yet, startWhenBound makes onServiceConnected start the connection
            // instead.
            if (vpn != null) startConnection();
        }
    }

    private void startConnection() {
        // Cleared first, so a later binding does not start the same connection again.
        startWhenBound = false;
        JSONObject config = new JSONObject();
        try {
            config.put("servers", servers.getText().toString().trim());
            // An empty MTU field is left out of the config rather than sent as an empty string.
            if (mtu.getText().length() > 0) config.put("vpn_mtu_size", mtu.getText().toString());
            config.put("vpn_google_dns", googleDns.isChecked() ? "true" : "false");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        vpn.startConnection(config);
        running = true;
        update();
    }

    void showState(String name, String message) {
        if (name.equals("connectiontimemillis")) {
            // The message holds the milliseconds left: 600000 gives 600 seconds, shown as 10
            // minutes and 0 seconds.
            long seconds = Long.parseLong(message) / 1000;
            timeLeft.setText(getString(R.string.time_left, seconds / 60, seconds % 60));
        } else {
            // Other states show their message, or the bare name when none came.
            state.setText(message != null ? message : name);
        }
        if (name.equals("disconnected")) running = false;
        update();
    }

    /** The service has stopped or was revoked. */
    void serviceStopped() {
        running = false;
        update();
    }

    private void update() {
        connectButton.setText(running ? R.string.disconnect : R.string.connect);
        // Traffic is shown only while bound, since the counts come from the service.
        if (vpn != null) {
            traffic.setText(getString(R.string.traffic, vpn.getUploadedBytes(), vpn.getDownloadedBytes()));
        }
    }
}
