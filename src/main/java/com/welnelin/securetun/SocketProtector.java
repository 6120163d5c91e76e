package com.welnelin.securetun;

import java.net.Socket;

/** Keeps a socket out of the tunnel, so that traffic to the tunnel server is not routed back into it. */
public interface SocketProtector {
    /**
     * Called before the socket connects. The result reports whether it was protected.
     */
    boolean protect(Socket socket);
}
