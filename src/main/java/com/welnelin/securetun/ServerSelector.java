package com.welnelin.securetun;

import org.json.JSONObject;

/**
 * Picks the tunnel server from the config's comma-separated "servers", the next one on each call,
 * so that a retry after HeaderTunnelSession.clearServerHost() goes to another server.
 */
public class ServerSelector {
    private int next = 0;

    synchronized String nextServer(JSONObject config) {
        String[] servers = config.optString("servers").split(",");
        // The modulo keeps the index valid if the list got shorter since the last call. "a, b"
        // yields "a", then "b", then "a". An empty "servers" yields "" every time.
        String server = servers[next % servers.length].trim();
        next = (next + 1) % servers.length;
        return server;
    }

    void disconnect() {
        // The servers come from the config: the selector holds nothing open.
    }
}
