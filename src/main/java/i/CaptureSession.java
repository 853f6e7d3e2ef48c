package i;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brinetix.sender.R;
import com.peldazo.eshowmedia.service.CaptureScreenService;
import com.peldazo.eshowmedia.service.MediaService;

import app.screen.CaptureController;
import app.screen.CaptureManager;
import core.RecordOptions;
import h.BuildConfig;
import j.StatusListener;

/**
 * Runs the capture toward the connected receiver once CaptureScreenService has the projection,
 * with the settings MediaService loaded. It ends the capture when the projection stops (16385),
 * the screen goes off (8195) or the network is lost.
 */
public class CaptureSession extends Handler implements StatusListener {
    private static CaptureSession instance;
    private Context context;
    private Intent projectionData;
    private boolean capturing;

    private CaptureSession() {
        super(Looper.getMainLooper());
    }

    public static synchronized CaptureSession getInstance() {
        if (instance == null) {
            instance = new CaptureSession();
        }
        return instance;
    }

    public boolean sendMessageDelayed(int what, long delayMillis) {
        return sendEmptyMessageDelayed(what, delayMillis);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 16385 || msg.what == 8195) {
            destroy();
        }
        // The screen going off ends the session through BuildConfig.onScreenOff().
        if (msg.what == 16385) {
            session.BuildConfig.stop();
        }
    }

    public Bitmap getLargeIcon() {
        return BitmapFactory.decodeResource(MediaService.getContext().getResources(), R.drawable.capture_large_icon);
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void onMediaReady(Context context, String ip, Intent projectionData) {
        this.context = context;
        this.projectionData = projectionData;
        CaptureController controller = CaptureManager.getInstance().getController();
        controller.setAddress(ip);
        controller.setStreamPort(RecordOptions.getInstance().getStreamPort());
        controller.setFecEnabled(BuildConfig.fecPresetEnabled);
        controller.setCaptureMode(BuildConfig.captureOption);
        start(controller);
    }

    private void start(CaptureController controller) {
        capturing = controller.startProjection(context, projectionData, BuildConfig.captureOption);
        if (capturing) {
            controller.start();
        }
    }

    /** Starts the capture again at the size of the new orientation. */
    public void onOrientationChanged() {
        CaptureController controller = CaptureManager.getInstance().getController();
        controller.reset();
        start(controller);
    }

    /** Ends the capture and lets the projection go with CaptureScreenService. */
    public void destroy() {
        capturing = false;
        CaptureManager.getInstance().getController().reset();
        if (context != null) {
            context.stopService(new Intent(context, CaptureScreenService.class));
        }
    }

    @Override
    public void onNetworkLost() {
        destroy();
    }
}
