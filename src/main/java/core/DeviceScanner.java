/*
 * Finds receivers on the local Wi-Fi. discover() sends a single query broadcast and passes each
 * valid reply to a consumer until SCAN_WINDOW_MS runs out. startScan() runs discover on a thread
 * named "scan", turns the replies into DeviceInfo without duplicates, and reports to
 * BuildConfig.searchListener each new device, any error message and, at the end, the whole set.
 * The scanning flag, guarded by this object's lock, allows only one scan at a time.
 */
package core;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.function.Consumer;

import mirror.protocol.MirrorMessageCodec;
import mirror.protocol.MirrorProtocol;
import mirror.protocol.ServerInfo;
import model.DeviceInfo;
import session.BuildConfig;

/** Finds receivers: broadcasts the mirror query on the Wi-Fi network and collects the answers. */
public class DeviceScanner {
    public static final int DISCOVERY_PORT = 47000;
    public static final int SCAN_WINDOW_MS = 1500;
    private static final DeviceScanner instance = new DeviceScanner();
    private boolean scanning;

    public static DeviceScanner getInstance() {
        return instance;
    }

    /** Scans in the background; a scan asked for while one runs is dropped. */
    public synchronized void startScan() {
        // A second call while a scan runs returns without scanning and without calling the
        // listener.
        if (scanning) {
            return;
        }
        scanning = true;
        // RecordOptions.init must have run, because its context is used here for the Wi-Fi lookup.
        final Context context = RecordOptions.getInstance().context;
        new Thread(() -> {
            HashSet<DeviceInfo> found = new HashSet<>();
            try {
                discover(context, server -> {
                    DeviceInfo device = new DeviceInfo(server.host, server.name);
                    // add returns false for a device already in the set, as DeviceInfo's equality
                    // decides, so repeated replies are reported once.
                    if (found.add(device) && BuildConfig.searchListener != null) {
                        BuildConfig.searchListener.onDeviceFound(device);
                    }
                });
            } catch (IOException e) {
                if (BuildConfig.searchListener != null) {
                    BuildConfig.searchListener.onMessage(e.getMessage());
                }
            } finally {
                // Reset under the same lock as the check in startScan, so a new scan can start
                // after this one finishes, even when it failed.
                synchronized (this) {
                    scanning = false;
                }
            }
            if (BuildConfig.searchListener != null) {
                // Called after both success and failure, with whatever was found, which may be
                // empty.
                BuildConfig.searchListener.onDevicesUpdated(found);
            }
        }, "scan").start();
    }

    /**
     * Sends the mirror query to the broadcast address of the Wi-Fi network (DHCP address and netmask)
     * and hands on each answer during the scan window; the answer's source is the server's host.
     */
    public static void discover(Context context, Consumer<ServerInfo> onServer) throws IOException {
        DhcpInfo dhcp = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            // DhcpInfo stores the first octet in the lowest byte, so shifting by 0, 8, 16 and 24
            // yields the octets in address order.
            address[i] = (byte) (broadcast >> (i * 8));
        }
        MirrorMessageCodec codec = new MirrorMessageCodec();
        byte[] query = codec.buildQueryMessage().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Required before sending to a broadcast address.
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByAddress(address), DISCOVERY_PORT));
            long end = System.currentTimeMillis() + SCAN_WINDOW_MS;
            byte[] buffer = new byte[2048];
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                // The timeout is the time left in the window, so no receive waits past it. The
                // loop condition keeps the value above 0, because 0 would mean waiting without
                // limit.
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // No reply within the remaining time ends the scan.
                    break;
                }
                // The buffer is reused, so each reply is decoded to a string before the next
                // receive; a reply longer than 2048 bytes is cut off.
                String answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // Replies carrying any other command are ignored.
                if (MirrorProtocol.ACK_QUERY_MIRRORSRV.equals(codec.parseCmd(answer))) {
                    // The host is the reply's source address, not a field inside the reply.
                    onServer.accept(new ServerInfo(packet.getAddress().getHostAddress(),
                            codec.parseJsonString(answer, MirrorProtocol.KEY_SRV_NAME),
                            codec.parseBoolean(answer, MirrorProtocol.KEY_REQUIRE_PINCODE)));
                }
            }
        }
    }
}
