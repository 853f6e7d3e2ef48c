package h;

import com.peldazo.eshowmedia.media.SwScreenRecorder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.screen.ScreenRecorder;
import j.ServiceListener;
import j.StatusListener;

/**
 * The capture's settings, as MediaService loads them from CaptureSettings, and the listeners the
 * program registers for a lost network.
 */
public class BuildConfig {
    // FecPacker's (group_size, redundancy_size) a FEC level 1..3: for receivers at an address
    // ending in ".1" (first two), for the others (last two). Level 2 is the default.
    public static final int[][] fecPresets = {{16, 2, 10, 2}, {10, 2, 8, 3}, {8, 3, 6, 4}};
    public static boolean fecPresetEnabled;
    public static int dotOneFecFirst;
    public static int dotOneFecSecond;
    public static int fecFirst;
    public static int fecSecond;
    public static int captureOption;
    public static boolean scaleToFit;
    public static final int screenCaptureRequestCode = 1000;
    private static final List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    public static final List<ServiceListener> serviceListeners = new CopyOnWriteArrayList<>();

    static {
        resetConfig();
    }

    public static List<StatusListener> getStatusListeners() {
        return statusListeners;
    }

    /** The screen went off while capturing: the session with the receiver ends. */
    public static void onScreenOff() {
        session.BuildConfig.stop();
    }

    /** Forgets the registered listeners. */
    public static void clearState() {
        statusListeners.clear();
        serviceListeners.clear();
    }

    public static void resetConfig() {
        fecPresetEnabled = true;
        dotOneFecFirst = fecPresets[1][0];
        dotOneFecSecond = fecPresets[1][1];
        fecFirst = fecPresets[1][2];
        fecSecond = fecPresets[1][3];
        captureOption = 0;
        scaleToFit = false;
    }

    /** Drops the recorder and the shared projection, so that the next capture starts afresh. */
    public static void releaseAll() {
        SwScreenRecorder.instance = null;
        ScreenRecorder.getInstance().setMediaProjection(null);
    }
}
