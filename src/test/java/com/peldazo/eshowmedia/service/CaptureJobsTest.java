/*
 * Drives mirroring end to end in Robolectric against a Receiver listening on loopback.
 * session.BuildConfig.init starts MediaService and RecordOptions connects to the receiver.
 * EshowActivity then opens ServiceActivity, a fabricated consent result starts
 * CaptureScreenService, and frames written into SwScreenRecorder's encoder land in the receiver's
 * stream file, where ffprobe counts them. The receiver prints into one shared buffer, and count()
 * reads it to tell the stream mode, FEC grouping and number of ended sessions. Tests follow the
 * order startSession, mirror, feed, while teardown stops the session, waits for the disconnect and
 * closes the receiver.
 */
package com.peldazo.eshowmedia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.util.DisplayMetrics;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.brinetix.sender.EshowActivity;
import com.peldazo.eshowmedia.media.SwScreenRecorder;
import core.RecordOptions;
import h.CaptureSettings;
import i.CaptureSession;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import model.DeviceInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import receiver.Receiver;

/** The capture jobs, from the consent to the receiver stand-in's stream file. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Everything the receiver prints; count() reads it to tell which stream mode and how many
     * ended sessions it saw.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private File stream;
    private Receiver receiver;
    private ServiceController<MediaService> media;
    /**
     * The IMediaProjectionCallback that the capture passed to the fake token's start, kept so a
     * test can call its onStop.
     */
    private Object projectionCallback;
    private EshowActivity eshow;

    @Before
    public void startReceiver() throws Exception {
        // Robolectric keeps statics between tests: LocalBroadcastManager would keep an earlier app.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        stream = File.createTempFile("stream", ".h264");
        startReceiver("127.0.0.1");
        // RecordOptions is a singleton that outlives each test, so it is initialised again with
        // this test's application.
        RecordOptions.getInstance().init(app, 0, 3000);
    }

    private void startReceiver(String address) throws Exception {
        // The print stream flushes on every line, so count() sees receiver output as soon as it is
        // written.
        receiver = new Receiver("TV", null, address, 47100, RecordOptions.CONTROL_PORT, 47102, new PrintStream(log, true));
        // Each stream the receiver gets is appended to this one file, which is why frame counts
        // add up across sessions.
        receiver.streamFile = stream.getPath();
        receiver.start();
    }

    @After
    public void stop() throws Exception {
        destroyMedia();
        session.BuildConfig.stop();
        // Fails the test if RecordOptions still reports a connection after about five seconds.
        await(() -> !RecordOptions.getInstance().isConnected());
        receiver.close();
        stream.delete();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so that
     * callbacks posted there can make the condition true; the final assertTrue fails the test on
     * timeout.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void destroyMedia() {
        if (media != null) {
            media.destroy();
            media = null;
        }
    }

    private int count(String text) {
        // A limit of -1 keeps trailing empty strings, so text at the very end still counts: "a
        // ended" split on " ended" gives ["a", ""], a count of 1. The argument is a regex, hence
        // the escaped + in the FEC group checks.
        return log.toString().split(text, -1).length - 1;
    }

    /** The app's session start: settings, then MediaService as session.BuildConfig.init starts it. */
    private void startSession(int fecLevel, boolean scaleToFit) throws Exception {
        CaptureSettings.init(app);
        CaptureSettings.getInstance().setFecLevel(fecLevel);
        CaptureSettings.getInstance().setScaleToFit(scaleToFit);
        startSession();
    }

    private void startSession() throws Exception {
        session.BuildConfig.init(app);
        // init only requests MediaService; Robolectric records that intent, and the service is
        // built from it and created here.
        media = Robolectric.buildService(MediaService.class, shadowOf(app).getNextStartedService()).create();
        session.BuildConfig.stop();
        // Holds until each start-mirror-cmd the receiver logged is matched by an ended line,
        // before the test connects on its own.
        await(() -> count("start-mirror-cmd") == count(" ended"));
        RecordOptions.getInstance().connect(new DeviceInfo(receiver.address, "TV"), 6);
        await(() -> RecordOptions.getInstance().isConnected());
    }

    /** The consent dialog's result: a projection token, as the system hands it in. */
    private Intent consent() throws Exception {
        // The interface is loaded by name and implemented with a dynamic proxy that plays the
        // system's projection token.
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Object token = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("start")) {
                // The callback is saved so a test can later act as the system revoking the
                // projection.
                projectionCallback = args[0];
            }
            Class<?> result = method.getReturnType();
            // Every other call answers by return type (true, 0 or null), so boolean queries on the
            // token succeed.
            return result == boolean.class ? (Object) true : result == int.class ? (Object) 0 : null;
        });
        Binder binder = new Binder();
        // With the proxy attached as the binder's local interface, a lookup by that descriptor
        // returns the proxy directly within the process.
        binder.attachInterface((IInterface) token, type.getName());
        Bundle extras = new Bundle();
        // MediaProjectionManager reads the projection binder from a consent result under this
        // extra key.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** The connected screen starts ServiceActivity, the user consents, CaptureScreenService starts. */
    private SwScreenRecorder mirror() throws Exception {
        Intent connected = new Intent(app, EshowActivity.class).putExtra("deviceModel", new DeviceInfo(receiver.address, "TV"));
        // EshowActivity, opened for the connected device, starts ServiceActivity, which is then
        // built from that recorded intent.
        eshow = Robolectric.buildActivity(EshowActivity.class, connected).setup().get();
        ServiceActivity asking = Robolectric.buildActivity(ServiceActivity.class,
                shadowOf(eshow).getNextStartedActivity()).setup().get();
        IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
        // ServiceActivity asks for consent with startActivityForResult; receiveResult answers as
        // the dialog would, with RESULT_OK and the token.
        shadowOf(asking).receiveResult(request.intent, Activity.RESULT_OK, consent());
        ServiceController<CaptureScreenService> capture = Robolectric.buildService(CaptureScreenService.class,
                shadowOf(app).getNextStartedService()).create();
        // killed, it isn't restarted without its intent: the consent can't be had again
        assertEquals(Service.START_NOT_STICKY, capture.get().onStartCommand(capture.getIntent(), 0, 1));
        // Runs what the capture posted to the main looper before its state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CaptureSession.getInstance().isCapturing());
        return SwScreenRecorder.getInstance();
    }

    /** Draws frames into the encoder as the image listener does, with padded rows. */
    private void feed(SwScreenRecorder recorder, int frames) throws Exception {
        // Rows get 64 bytes of padding after width * 4 pixel bytes, so writeArgb has to honour the
        // stride.
        int stride = recorder.width * 4 + 64;
        byte[] rgba = new byte[stride * recorder.height];
        for (int frame = 0; frame < frames; frame++) {
            for (int i = 0; i < rgba.length; i++) {
                // Mixes column block, row and frame so every frame differs from the last: byte 20
                // of row 3 in frame 1 is 20 / 8 + 3 + 6 = 11.
                rgba[i] = (byte) ((i % stride) / 8 + i / stride + frame * 6);
            }
            recorder.codecHelper.writeArgb(rgba, recorder.width, recorder.height, stride);
            // The 40 ms between frames and the final 300 ms give encoding and delivery time to
            // finish before ffprobe reads the file.
            Thread.sleep(40);
        }
        Thread.sleep(300);
    }

    private int displayWidth(SwScreenRecorder recorder) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the virtual display's full pixel size, which follows orientation
        // and capture settings.
        recorder.virtualDisplay.getDisplay().getRealMetrics(metrics);
        return metrics.widthPixels;
    }

    private int framesIn(File stream) throws Exception {
        // Needs ffprobe on the PATH; -count_frames decodes the first video stream and csv=p=0
        // prints just the frame count that parseInt reads.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", stream.getPath()).start();
        return Integer.parseInt(new String(probe.getInputStream().readAllBytes()).trim());
    }

    private void assertCaptureEnded(SwScreenRecorder recorder, int sessionsEnded) throws Exception {
        assertFalse(CaptureSession.getInstance().isCapturing());
        assertNull(recorder.codecHelper);
        // Robolectric recorded a stopService for CaptureScreenService.
        assertEquals(CaptureScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        await(() -> count(" ended") == sessionsEnded);
    }

    @Test
    public void mirroredFramesReachTheReceiverWithFecAndWithout() throws Exception {
        startSession(); // a fresh install: FEC level 2
        feed(mirror(), 12);
        // The receiver names the stream mode once per session: FEC units at level 2, plain H.264
        // at level 0.
        assertEquals(1, count("FEC units"));
        assertEquals(12, framesIn(stream));
        destroyMedia();

        startSession(0, false);
        feed(mirror(), 8);
        assertEquals(1, count("plain H.264"));
        // The file accumulates across sessions: 12 frames from the first plus 8 from the second
        // give 20.
        assertEquals(20, framesIn(stream));
    }

    @Test
    public void theStopButtonEndsTheCaptureSoTheNextReceiverGetsTheStream() throws Exception {
        startSession(2, false);
        SwScreenRecorder recorder = mirror();
        feed(recorder, 5);
        // Pressing the stop button must end the capture, leaving one ended session in the
        // receiver's log.
        eshow.findViewById(com.brinetix.sender.R.id.bn_stop_mirror).performClick();
        assertCaptureEnded(recorder, 1);

        Receiver first = receiver;
        File firstStream = stream;
        stream = File.createTempFile("stream", ".h264");
        startReceiver("127.0.0.2");
        RecordOptions.getInstance().connect(new DeviceInfo(receiver.address, "TV"), 6);
        await(() -> RecordOptions.getInstance().isConnected());
        feed(mirror(), 3);
        first.close();
        // The first receiver's file holds only its 5 frames, and the second holds the 3 sent after
        // the switch.
        assertEquals(5, framesIn(firstStream));
        assertEquals(3, framesIn(stream));
        firstStream.delete();
    }

    @Test
    public void projectionStopScreenOffAndLostNetworkEndTheCapture() throws Exception {
        startSession(2, false);
        SwScreenRecorder recorder = mirror();
        // Calls the saved callback's onStop, as the system does when a projection is revoked.
        Class.forName("android.media.projection.IMediaProjectionCallback").getMethod("onStop").invoke(projectionCallback);
        // idleFor advances the paused main-looper clock by 200 ms so that delayed tasks run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertCaptureEnded(recorder, 1);
        destroyMedia();

        startSession(2, false);
        recorder = mirror();
        // One receiver log spans the whole test, so the ended count rises by one with each of the
        // three captures.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertCaptureEnded(recorder, 2);
        destroyMedia();

        startSession(2, false);
        recorder = mirror();
        // No active network followed by the connectivity broadcast ends the third capture.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertCaptureEnded(recorder, 3);
    }

    @Test
    public void orientationChangeRestartsTheCaptureAndReleaseEndsIt() throws Exception {
        startSession(2, false);
        // turned while idle, then mirrored and turned back
        RuntimeEnvironment.setQualifiers("+land");
        media.get().onConfigurationChanged(app.getResources().getConfiguration());
        SwScreenRecorder recorder = mirror();
        assertEquals(1920, displayWidth(recorder));
        RuntimeEnvironment.setQualifiers("+port");
        media.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(608, displayWidth(recorder));
        assertTrue(CaptureSession.getInstance().isCapturing());

        // release stops MediaService; once it is destroyed, no capture, encoder or listener must
        // remain.
        session.BuildConfig.release();
        assertEquals(MediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        destroyMedia();
        assertFalse(CaptureSession.getInstance().isCapturing());
        assertNull(recorder.codecHelper);
        assertTrue(h.BuildConfig.getStatusListeners().isEmpty());
        assertTrue(h.BuildConfig.serviceListeners.isEmpty());
    }

    @Test
    public void settingsReachTheCapture() throws Exception {
        // 540 dp at xhdpi, a density factor of 2, makes the default display 1080 px wide.
        RuntimeEnvironment.setQualifiers("w540dp-h1200dp-xhdpi");
        startSession(0, true);
        SwScreenRecorder recorder = mirror();
        feed(recorder, 1);
        assertEquals(1, count("plain H.264"));
        assertEquals(6000000, recorder.bitrate);
        assertEquals(484, displayWidth(recorder));
        destroyMedia();

        startSession(3, false);
        feed(mirror(), 1);
        // FEC level 3 logs groups of 8 + 3 and level 1 groups of 10 + 2.
        assertEquals(1, count("groups of 8 \\+ 3"));
        destroyMedia();

        receiver.close();
        // A fresh receiver on the second loopback address keeps printing into the same shared log.
        startReceiver("127.0.0.2");
        CaptureSettings.getInstance().setCaptureOption(0);
        startSession(1, false);
        recorder = mirror();
        feed(recorder, 1);
        assertEquals(1, count("groups of 10 \\+ 2"));
        assertEquals(3200000, recorder.bitrate);
        assertEquals(406, displayWidth(recorder));
    }

    @Test
    public void captureNeedsTheDeviceAProjectionAndTheConsentData() throws Exception {
        startSession(2, false);
        // Built without the device extra, ServiceActivity asks for no consent.
        ServiceActivity withoutDevice = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        assertNull(shadowOf(withoutDevice).getNextStartedActivityForResult());

        Intent noData = new Intent(app, CaptureScreenService.class).putExtra("code", Activity.RESULT_OK);
        // A result code without the consent data makes the service throw a NullPointerException at
        // start.
        assertThrows(NullPointerException.class,
                () -> Robolectric.buildService(CaptureScreenService.class, noData).create().startCommand(0, 1));

        // A media-ready broadcast with an address but no token stores the address yet creates no
        // display or encoder.
        Intent readyWithoutToken = new Intent("com.example.eshowpro.ACTION_MEDIA_READY").putExtra("ipaddress", "127.0.0.1");
        LocalBroadcastManager.getInstance(app).sendBroadcast(readyWithoutToken);
        shadowOf(Looper.getMainLooper()).idle();
        SwScreenRecorder recorder = SwScreenRecorder.getInstance();
        assertEquals("127.0.0.1", recorder.getAddress());
        assertNull(recorder.virtualDisplay);
        assertNull(recorder.codecHelper);

        destroyMedia(); // a destroyed service takes no more of them
        LocalBroadcastManager.getInstance(app).sendBroadcast(readyWithoutToken);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SwScreenRecorder.getInstance().getAddress());
    }
}
