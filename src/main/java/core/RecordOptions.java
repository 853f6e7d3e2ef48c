package core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brinetix.sender.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import listener.OnConnectListener;
import mirror.protocol.MirrorMessageCodec;
import mirror.protocol.MirrorProtocol;
import model.DeviceInfo;
import session.BuildConfig;

/**
 * The mirroring session with a receiver: start-mirror-cmd over TCP to its control port, one JSON
 * message a line, then heartbeats until stop. All socket work runs on one background thread.
 */
public class RecordOptions {
    public static final int CONTROL_PORT = 47001;
    public static final int HEARTBEAT_MS = 2000;
    private static final RecordOptions instance = new RecordOptions();

    public Context context;
    public int iconId;
    public int timeoutMs;
    private final MirrorMessageCodec codec = new MirrorMessageCodec();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "session");
        thread.setDaemon(true);
        return thread;
    });
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    private ScheduledFuture<?> heartbeat;
    private String sessionId;
    private volatile int streamPort;
    private volatile boolean connected;

    public static RecordOptions getInstance() {
        return instance;
    }

    public void init(Context ctx, int iconId, int timeoutMs) {
        context = ctx.getApplicationContext();
        this.iconId = iconId;
        this.timeoutMs = timeoutMs;
    }

    /** Starts a session with the device (ending any earlier one); mode 6 is a first try, 5 the try after a PIN. */
    public void connect(final DeviceInfo device, int mode) {
        worker.execute(() -> {
            close();
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(device.ip, CONTROL_PORT), timeoutMs);
                s.setSoTimeout(timeoutMs);
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                String client = TextUtils.isEmpty(BuildConfig.bluetoothName) ? BuildConfig.deviceName : BuildConfig.bluetoothName;
                writer.println(codec.buildStartMessage(BuildConfig.pinCode, client));
                String ack = reader.readLine();
                if (ack == null || !MirrorProtocol.ACK_START_MIRROR.equals(codec.parseCmd(ack))) {
                    throw new IOException("no start-mirror-ack");
                }
                if ("0".equals(codec.parseJsonString(ack, MirrorProtocol.KEY_RESULT_CODE))) {
                    socket = s;
                    in = reader;
                    out = writer;
                    sessionId = codec.parseJsonString(ack, MirrorProtocol.KEY_SESSION_ID);
                    streamPort = Integer.parseInt(codec.parseJsonString(ack, MirrorProtocol.KEY_PORT));
                    connected = true;
                    heartbeat = worker.scheduleWithFixedDelay(this::beat, HEARTBEAT_MS, HEARTBEAT_MS, TimeUnit.MILLISECONDS);
                    report(OnConnectListener::onConnected);
                } else {
                    s.close();
                    boolean pin = codec.parseBoolean(ack, MirrorProtocol.KEY_REQUIRE_PINCODE);
                    report(l -> {
                        if (pin) {
                            l.onPinRequired();
                        } else {
                            l.onError(context.getString(R.string.connect_refused, device.name));
                        }
                    });
                }
            } catch (IOException | RuntimeException e) {
                report(l -> l.onError(context.getString(R.string.connect_failed, device.ip)));
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /** The receiver's stream port, from the start-mirror-ack of the current session. */
    public int getStreamPort() {
        return streamPort;
    }

    public void stop() {
        connected = false;
        worker.execute(this::close);
    }

    private void beat() {
        out.println(codec.buildHeartBeatMessage(sessionId));
        try {
            if (in.readLine() == null) {
                throw new IOException("receiver closed the session");
            }
        } catch (IOException e) {
            close();
        }
    }

    private void close() {
        if (socket == null) {
            return;
        }
        heartbeat.cancel(false);
        out.println(codec.buildStopMessage(sessionId));
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        connected = false;
    }

    private void report(final Consumer<OnConnectListener> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (BuildConfig.connectListener != null) {
                callback.accept(BuildConfig.connectListener);
            }
        });
    }
}
