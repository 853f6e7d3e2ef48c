package app.screen;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Sends the stream to the receiver over UDP: each FEC data unit in one datagram, or, with FEC off,
 * each Annex-B frame cut into datagrams of at most 1024 bytes.
 */
public class FrameSender {
    public static final int MAX_DATAGRAM = 1024;
    private DatagramSocket socket;
    private InetSocketAddress target;

    public void configure(String ip, int port) {
        try {
            target = new InetSocketAddress(ip, port);
            socket = new DatagramSocket();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendFrame(byte[] frame, int offset, int size) {
        for (int at = offset; at < offset + size; at += MAX_DATAGRAM) {
            send(frame, at, Math.min(MAX_DATAGRAM, offset + size - at));
        }
    }

    public void sendDataUnit(byte[] unit, int size) {
        send(unit, 0, size);
    }

    private void send(byte[] data, int offset, int length) {
        DatagramSocket datagramSocket = socket;
        if (datagramSocket == null) {
            return;
        }
        try {
            datagramSocket.send(new DatagramPacket(data, offset, length, target));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
