// Stand-in for the mirroring receiver, a device: see the class comment below.
package receiver;

import static mirror.protocol.MirrorProtocol.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import core.DeviceScanner;
import core.RecordOptions;
import mirror.protocol.MirrorMessageCodec;

/**
 * Stand-in for the mirroring receiver (a device such as a TV box). It answers the discovery query
 * with its name and whether it wants a PIN, takes one session at a time over TCP (checking the PIN
 * when one is given on its command line), answers heartbeats and ends the session on
 * stop-mirror-cmd. It prints each message it gets. It listens on this machine only: sessions on its
 * loopback address (127.0.0.1 unless --address names another 127.x.y.z, so that several can run),
 * queries on loopback's broadcast address 127.255.255.255, where a phone whose Wi-Fi is 127.0.0.1/8
 * broadcasts them. With a stream file, its StreamSink takes the stream at the stream port and
 * appends it there.
 * <pre>
 * java -Djava.library.path=target/native -cp target/classes:&lt;android-all jar&gt; receiver.Receiver
 *      [--name NAME] [--pin PIN] [--address 127.0.0.1] [--discovery-port 47000] [--control-port 47001]
 *      [--stream-port 47002] [--stream-file FILE]
 * </pre>
 */
public class Receiver {
    public static final int WIDTH = 1920;
    public static final int HEIGHT = 1080;
    public final String name;
    public final String pin;
    public final String address;
    public final int discoveryPort;
    public final int controlPort;
    public final int streamPort;
    private final PrintStream log;
    private final MirrorMessageCodec codec = new MirrorMessageCodec();
    private DatagramSocket udp;
    private DatagramSocket answers;
    private ServerSocket tcp;
    private Socket session;
    private int sessions;
    /** The file StreamSink appends the stream to (--stream-file); without one the stream is not taken. */
    public String streamFile;
    private StreamSink sink;

    public Receiver(String name, String pin, String address, int discoveryPort, int controlPort, int streamPort, PrintStream log) {
        this.name = name;
        this.pin = pin;
        this.address = address;
        this.discoveryPort = discoveryPort;
        this.controlPort = controlPort;
        this.streamPort = streamPort;
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        String name = "TV_RECV";
        String pin = null;
        String address = "127.0.0.1";
        String streamFile = null;
        int[] ports = {DeviceScanner.DISCOVERY_PORT, RecordOptions.CONTROL_PORT, 47002};
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--pin": pin = args[i + 1]; break;
                case "--address": address = args[i + 1]; break;
                case "--discovery-port": ports[0] = Integer.parseInt(args[i + 1]); break;
                case "--control-port": ports[1] = Integer.parseInt(args[i + 1]); break;
                case "--stream-port": ports[2] = Integer.parseInt(args[i + 1]); break;
                case "--stream-file": streamFile = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Receiver receiver = new Receiver(name, pin, address, ports[0], ports[1], ports[2], System.out);
        receiver.streamFile = streamFile;
        receiver.start();
        System.out.println("receiver " + name + (pin == null ? "" : " (PIN " + pin + ")") + " on " + address + ": discovery udp "
                + ports[0] + ", control tcp " + ports[1] + ", stream udp " + ports[2]);
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        InetAddress local = InetAddress.getByName(address);
        if (!local.isLoopbackAddress()) {
            throw new IllegalArgumentException(address + " is not a loopback address");
        }
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress("127.255.255.255", discoveryPort));
        answers = new DatagramSocket(new InetSocketAddress(local, 0));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(local, controlPort));
        daemon(this::answerQueries);
        daemon(this::acceptSessions);
        if (streamFile != null) {
            sink = new StreamSink(new InetSocketAddress(local, streamPort), streamFile, log);
            daemon(sink);
        }
    }

    public void close() throws IOException {
        udp.close();
        answers.close();
        tcp.close();
        if (sink != null) {
            sink.close();
        }
        Socket current = session;
        if (current != null) {
            current.close();
        }
    }

    private void answerQueries() {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                log.println("udp " + packet.getSocketAddress() + ": " + message);
                if (CMD_QUERY_MIRRORSRV.equals(codec.parseCmd(message))) {
                    byte[] ack = json(KEY_CMD, ACK_QUERY_MIRRORSRV, KEY_SRV_NAME, name, KEY_REQUIRE_PINCODE, pin != null)
                            .getBytes(StandardCharsets.UTF_8);
                    answers.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
        }
    }

    private void acceptSessions() {
        try {
            while (true) {
                Socket socket = tcp.accept();
                daemon(() -> serve(socket));
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket socket) {
        String sessionId = null;
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
            for (String line; (line = in.readLine()) != null; ) {
                log.println("tcp " + s.getRemoteSocketAddress() + ": " + line);
                String cmd = codec.parseCmd(line);
                if (CMD_START_MIRROR.equals(cmd)) {
                    boolean pinOk = pin == null || pin.equals(new JSONObject(line).optString(KEY_PINCODE, null));
                    int code = !pinOk ? 2 : take(s) ? 0 : 1;
                    sessionId = code == 0 ? name + "-" + sessions : null;
                    out.println(json(KEY_CMD, ACK_START_MIRROR, KEY_RESULT_CODE, code, KEY_REQUIRE_PINCODE, !pinOk,
                            KEY_PORT, streamPort, KEY_WIDTH, WIDTH, KEY_HEIGHT, HEIGHT, KEY_SESSION_ID, sessionId));
                    if (code != 0) {
                        return;
                    }
                } else if (CMD_HEART_BEAT.equals(cmd) && sessionId != null) {
                    out.println(json(KEY_CMD, CMD_HEART_BEAT, KEY_SESSION_ID, sessionId));
                } else if (CMD_STOP_MIRROR.equals(cmd)) {
                    return;
                }
            }
        } catch (IOException | JSONException e) {
            log.println("session error: " + e);
        } finally {
            synchronized (this) {
                if (session == socket) {
                    session = null;
                    log.println("session " + sessionId + " ended");
                }
            }
        }
    }

    /** Takes the session unless another sender holds it. */
    private synchronized boolean take(Socket socket) {
        if (session != null) {
            return false;
        }
        session = socket;
        sessions++;
        return true;
    }

    private static String json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
}
