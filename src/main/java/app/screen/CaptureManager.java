package app.screen;

import android.media.projection.MediaProjection;

import com.peldazo.eshowmedia.media.SwScreenRecorder;

/**
 * Hands the capture consent's projection to the capture path and gives that path to the capture
 * session.
 */
public class CaptureManager {
    private static final CaptureManager instance = new CaptureManager();

    public static CaptureManager getInstance() {
        return instance;
    }

    public CaptureController getController() {
        return SwScreenRecorder.getInstance();
    }

    public void setProjection(MediaProjection projection) {
        getController().setProjection(projection);
    }
}
