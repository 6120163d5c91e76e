/*
 * Opens a TCP socket to the tunnel server named by the config's "server_host", protects it from
 * the VPN before connecting, and asks for a tunnel with an HTTP CONNECT. connect returns only
 * after a 200 reply, leaving the open socket to callers through getSocket.
 */
package com.welnelin.securetun;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/**
 * The socket to the tunnel server "server_host" ("host:port"), kept out of the tunnel by the
 * SocketProtector and opened with an HTTP CONNECT exchange.
 */
public class ProxyConnection {
    static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private final JSONObject config;
    private final SocketProtector protector;
    private Socket socket;

    public ProxyConnection(JSONObject config, SocketProtector protector) {
        this.config = config;
        this.protector = protector;
    }

    void connect() throws IOException {
        String host = config.optString("server_host");
        int colon = host.lastIndexOf(':');
        socket = new Socket();
        // Protected before connect, so the connection itself goes out past the tunnel.
        protector.protect(socket);
        socket.connect(new InetSocketAddress(host.substring(0, colon),
                Integer.parseInt(host.substring(colon + 1))), CONNECT_TIMEOUT_MILLIS);
        OutputStream out = socket.getOutputStream();
        out.write(("CONNECT " + host + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes());
        out.flush();
        String head = readHead(socket.getInputStream());
        String statusLine = head.split("\r\n", 2)[0];
        String[] status = statusLine.split(" ");
        // A reply such as "HTTP/1.1 200 Connection established" passes; any other status line is
        // thrown as the message.
        if (status.length < 2 || !status[1].equals("200")) throw new IOException(statusLine);
    }

    /** The reply's head, up to the blank line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        // Reads byte by byte so nothing after the blank line is taken from the stream; matched
        // counts how much of CRLF CRLF has been seen, and a stray CR restarts it at 1.
        while (matched < 4) {
            int c = in.read();
            if (c == -1) throw new EOFException("end of stream in the CONNECT reply");
            head.write(c);
            matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
        return head.toString();
    }

    Socket getSocket() {
        return socket;
    }

    void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
        }
    }
}
