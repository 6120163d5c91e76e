/*
 * Checks two wire rules without the Android runtime: chunk framing and the proxy's CONNECT
 * handshake. In chunk framing, each chunk is a hex size line ending in CRLF, followed by that many
 * bytes. In the handshake, a reply other than 200 must make connect fail with the status line as
 * its message, and the socket must go to the protect callback before it is connected.
 */
package com.welnelin.securetun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;

/** The rules of the wire protocol that the connection rests on. */
public class ProtocolTest {

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void chunkSizesAndPayloads() throws Exception {
        // The stream holds three size lines, 0x1a = 26, then 0, then 3, followed by the 3-byte
        // payload, so sizes and payload must be read in this order.
        InputStream in = stream("1a\r\n0\r\n3\r\nabc");
        assertEquals(26, StreamUtils.readChunkSize(in));
        assertEquals(0, StreamUtils.readChunkSize(in));
        assertEquals(3, StreamUtils.readChunkSize(in));
        assertArrayEquals("abc".getBytes(), StreamUtils.readFully(in, 3));
        // At a clean end of input, with no size byte read, the result is -1 rather than an
        // exception, unlike the cut-off "1f" below.
        assertEquals(-1, StreamUtils.readChunkSize(in));
        try {
            StreamUtils.readChunkSize(stream("1f"));
            fail("a size cut short");
        } catch (EOFException expected) {
        }
        try {
            StreamUtils.readFully(stream("ab"), 3);
            fail("a chunk cut short");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void connectReplyOtherThan200IsAnError() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The fake proxy takes the request in one read, answers 407, then blocks on a read so
            // the connection stays open while the client reads the reply.
            Thread answer = new Thread(() -> {
                try (Socket client = proxy.accept()) {
                    client.getInputStream().read(new byte[1024]);
                    client.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes());
                    client.getInputStream().read();
                } catch (Exception e) {
                }
            });
            answer.start();
            // An array lets the lambda write the flag; it starts true so the check below also
            // fails if protect is never called.
            boolean[] connectedWhenProtected = {true};
            ProxyConnection connection = new ProxyConnection(
                    new JSONObject().put("server_host", "127.0.0.1:" + proxy.getLocalPort()), socket -> {
                        connectedWhenProtected[0] = socket.isConnected();
                        return true;
                    });
            try {
                connection.connect();
                fail("407 accepted");
            } catch (IOException e) {
                // The message must be the status line alone, without its CRLF.
                assertEquals("HTTP/1.1 407 Proxy Authentication Required", e.getMessage());
            }
            assertFalse(connectedWhenProtected[0]);
            connection.close();
            // Waits for the fake proxy thread, whose last read ends once the client side is
            // closed.
            answer.join();
        }
    }
}
