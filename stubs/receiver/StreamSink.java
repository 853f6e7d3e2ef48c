// Stand-in for the receiver's player, part of a device: see the class comment below.
package receiver;

import com.brinetix.fec.FecUnpacker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Stand-in for the receiver's player (the receiver is a device): takes the stream at the port the
 * receiver announced, on the receiver's address, and appends the H.264 stream to a file,
 * rebuilding the frames through the project's FecUnpacker when the stream comes as FEC units.
 * Each capture sends from a socket of its own, and its first datagram tells which: a plain stream
 * starts with a 4-byte start code and a NAL header, while an FEC unit has there its frame number
 * and the high byte (0) of the frame length.
 */
public class StreamSink implements Runnable {
    private final DatagramSocket socket;
    private final OutputStream out;
    private final PrintStream log;
    private SocketAddress sender;
    private boolean fec;

    public StreamSink(InetSocketAddress address, String file, PrintStream log) throws IOException {
        socket = new DatagramSocket(address);
        socket.setReceiveBufferSize(4 << 20);
        out = new FileOutputStream(file, true);
        this.log = log;
    }

    @Override
    public void run() {
        byte[] data = new byte[2048];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        try {
            while (true) {
                socket.receive(packet);
                int length = packet.getLength();
                if (!packet.getSocketAddress().equals(sender)) {
                    sender = packet.getSocketAddress();
                    fec = !(length > 4 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1 && data[4] != 0);
                    log.println("stream from " + sender + ": "
                            + (fec ? "FEC units, groups of " + data[11] + " + " + data[12] : "plain H.264"));
                    if (fec) {
                        new FecUnpacker();
                        FecUnpacker.setOnFrameCallback(this::append);
                    }
                }
                if (fec) {
                    FecUnpacker.nativeFecUnpackerWriteDataUnit(data, length);
                } else {
                    append(data, length);
                }
            }
        } catch (IOException e) {
            log.println("stream sink closed: " + e.getMessage());
        }
    }

    private void append(byte[] data, int length) {
        try {
            out.write(data, 0, length);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() throws IOException {
        socket.close();
        out.close();
    }
}
