// Stand-in for the TUN device under Robolectric: a shadow of VpnService.Builder, registered for all
// tests in robolectric.properties. It records what the app configures, and establish() gives a real
// descriptor: one end of two connected loopback datagram channels, one packet per read or write.
// The host side (a test, the Launch example) reads and writes the other end, hostEnd.
package com.welnelin.securetun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** A small IPv4 UDP packet, as a phone's own background traffic gives one now and then. */
    static final byte[] BACKGROUND_PACKET = {0x45, 0, 0, 28, 0, 0, 0, 0, 64, 17, 0, 0,
            10, 8, 0, 2, 10, 8, 0, 1, 0, 53, 0, 53, 0, 8, 0, 0};
    public static final List<String> addresses = new CopyOnWriteArrayList<>();
    public static final List<String> routes = new CopyOnWriteArrayList<>();
    public static final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public static volatile int mtu;
    /** The host's end of the last device established. */
    public static volatile DatagramChannel hostEnd;
    /** Every channel made stays referenced, so that none is closed under a descriptor in use. */
    private static final List<DatagramChannel> channels = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    public static void reset() throws IOException {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        mtu = 0;
        if (hostEnd != null) hostEnd.close();
        hostEnd = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        // Names are looked up through getByName here. Android's Builder parses only numeric
        // addresses and throws IllegalArgumentException on a host name.
        addresses.add(address + "/" + prefixLength);
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        routes.add(address + "/" + prefixLength);
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        dnsServers.add(address);
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    /**
     * This never returns null. Android's establish gives null when the app is not prepared or its
     * consent was revoked.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        Object config = ReflectionHelpers.getField(builder, "mConfig");
        mtu = ReflectionHelpers.getField(config, "mtu");
        DatagramChannel app = DatagramChannel.open();
        DatagramChannel host = DatagramChannel.open();
        app.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        host.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        app.connect(host.getLocalAddress());
        host.connect(app.getLocalAddress());
        synchronized (channels) {
            channels.add(app);
            channels.add(host);
        }
        hostEnd = host;
        final FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(app);
        Thread traffic = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (fd.valid() && host.isOpen()) {
                        host.write(ByteBuffer.wrap(BACKGROUND_PACKET));
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // the device or its host end was closed
                }
            }
        }, "tun-background");
        traffic.setDaemon(true);
        traffic.start();
        return new ParcelFileDescriptor(fd);
    }
}
