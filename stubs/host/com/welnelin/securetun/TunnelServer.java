// Stand-in for the tunnel server, for tests and the Launch example: a small real server on a
// loopback port. It answers CONNECT, decrypts the login with its RSA private key, checks it against
// the accounts it is started with, assigns addresses from a pool (10.8.0.2 upward), answers
// keep-alives, answers ICMP echo requests that come through the tunnel and drops other packets.
package com.welnelin.securetun;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class TunnelServer implements Closeable {
    /** The private key that belongs to CryptoUtil's public key, PKCS#8, Base64. */
    private static final String PRIVATE_KEY = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQC6RTecPFRZe/p3nUo97mOo8KNDhY0TrV15IVO04klf8yS53hrOmZ2xZBpyJzoUraRrQu9MhRrPzJr+6KLwAIxvD2XzUZCFzhVLht+M9KX6IxLqU6/Uu+zFbIoZ/ToOuI9JFR6gz+RVlesfxyffRUI8asNGyjEanfslqxOwh2Z6Xq1LZyUXq9HFqih0cLuxTx4/v4unCv3jkWsjK1oehS6rIV6gQeuzu7euMIGEM4xlgO5Tr/XqBgmeS+fNjz/r9ut/1DYbAu1S4gaGMigWCE0RAyUQ5fxslKEawxksH+umf1QHAURcXyQGLhtE4nYkPOOs1x/ojKkJrrkxuien0tpzAgMBAAECggEAD3KMERXjvOQOOns92/L4KtuB/qiFsZsQBGqiIX8erKliY1OrD3Un4b02gD8Gjw5zcz3C0Kq9NXx3Yipy0MqK2u8A+nPKM36Kv4+43FyxoxPjjrFQBKltElZVAaDBftUJdPseZiG3gu2C6Ui/4sFAo/gKp8U+20E8wbv1Tw97jSxGjo/aaaPASfN2f1dltvnXAi+nMjfXSmZWI11a7uJfQ9L/lvKtC3MobQK46T2YLx06ymy3t7zO3rgIkLr4tM0cxIYf+LE8vui6TjqKStRXsvWl2mZAqa3YkyMS1/ZpdF5jqffnRiqolkFoalt2K+VDD4kQR/LcGciCyXlB/fMKUQKBgQDp+ztaKWwUw+zA9MZ16sC5aZZxzRoTKgoKPXJHnOcCFBygWLkaTnplamffz/RMjgZsQB8UzjdrWfp5Y7eyl+4YomRJsQcluoHQESmlQ1lUvmOsezxu04FZRKNmrx+1G8b/WIQF/LwlIMbAbqsxAxMNhGt22VA/jiR8H/ABBF/YGQKBgQDLzJh1XribD2lCQAj+BYFxCOfMqDMSR3cOS1iX11RPn+iOhTnH7A1HhH67bHCLmHvIywE2DzTBDO44ii0FlzXrtHaiwUD/x/lI1Dvf+Truvy1N6Gpu8AyIdhli7l0UKuv0At6XoPhzViqbzTmluBr0UBMd92VLWqJH51k5qHDIawKBgDQOrlzX/HD+Sk1/6CvSCAD4if1Vyahb4RH4K9XdBdSDjv7p3n0I2th3fRbhmJPzwWASQBgL7W6X/U9GrVcx0EpwzulKVrHBNiKJvv9C5bwiA+EbJg3uRsgKqmQtMFvGC1dCZVVDrsR/71hfBv2HlpSaUqKFpQIO6PUo0egYBg75AoGAJnax240KCHHrKs7NI6xEVuIYZZ7lLLECPldoHBhO2ExU5vksA5iAlRvjk1oPD7myux3dV6edDEZ1e4RQpPp5+cdwkJ0quFu0p9MujcILJl48nbScyd1ScDrh5bMZLCJBsCcOfc2qtpHvrsIX/Df4Fl46jXBQ1N0BPdLjGye4SYsCgYBSi36vQjryNwJP//L5kr+D+4Q/u8CURfsbtfcQh20lQ3jlrulkttNwC1flWhUMVUUzY3DF2icLWVmUa+uok0xH7NwRZSQ8xoOvAQ7Kdi6OywXMP1nzT2//vfyHnGCLjSeXZsSMj4G5j1X/V+bW7UEvuoBodXOQrDuuWx+w3ycF1g==";
    private final Map<String, String> accounts;
    private final ServerSocket serverSocket;
    private final AtomicInteger nextHost = new AtomicInteger(2);
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public TunnelServer(Map<String, String> accounts) throws IOException {
        this.accounts = accounts;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = serverSocket.accept();
                        clients.add(client);
                        start(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    private static void start(Runnable job) {
        Thread thread = new Thread(job, "tunnel-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** host:port */
    public String address() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) client.close();
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c == -1) return;
                head.write(c);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes());
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            JSONObject login = new JSONObject(decrypt(new String(StreamUtils.readFully(in, StreamUtils.readChunkSize(in)))));
            String user = login.optString("u");
            JSONObject answer = new JSONObject();
            if (!login.optString("p").equals(accounts.get(user))) {
                answer.put("status", "0").put("message", "Wrong user name or password");
                send(out, answer.toString().getBytes());
                return;
            }
            int host = nextHost.getAndIncrement();
            answer.put("status", "1").put("ip", "10.8." + (host >> 8) + "." + (host & 0xff))
                    .put("message", "Welcome, " + user);
            send(out, answer.toString().getBytes());
            while (true) {
                int size = StreamUtils.readChunkSize(in);
                if (size == -1) return;
                if (size == 0) {
                    send(out, new byte[0]);
                    continue;
                }
                byte[] reply = echoReply(StreamUtils.readFully(in, size));
                if (reply != null) send(out, reply);
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static void send(OutputStream out, byte[] chunk) throws IOException {
        out.write((Integer.toHexString(chunk.length) + "\r\n").getBytes());
        out.write(chunk);
        out.flush();
    }

    /** The echo reply to an IPv4 ICMP echo request, or null for any other packet. */
    static byte[] echoReply(byte[] packet) {
        int headerLength = (packet.length > 0 ? packet[0] & 0xf : 0) * 4;
        if (packet.length < headerLength + 8 || (packet[0] >> 4) != 4 || packet[9] != 1 || packet[headerLength] != 8) {
            return null;
        }
        byte[] reply = packet.clone();
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        reply[headerLength] = 0;
        checksum(reply, 10, 0, headerLength);
        checksum(reply, headerLength + 2, headerLength, reply.length - headerLength);
        return reply;
    }

    /** Writes at {@code at} the internet checksum of {@code length} bytes from {@code from}. */
    static void checksum(byte[] packet, int at, int from, int length) {
        packet[at] = 0;
        packet[at + 1] = 0;
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += ((packet[from + i] & 0xff) << 8) | (i + 1 < length ? packet[from + i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        packet[at] = (byte) (~sum >> 8);
        packet[at + 1] = (byte) ~sum;
    }
}
