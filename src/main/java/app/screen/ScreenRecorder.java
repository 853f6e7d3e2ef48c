package app.screen;

import android.media.projection.MediaProjection;

/** The second holder of the shared projection; CaptureScreenService owns and stops it. */
public class ScreenRecorder {
    private static final ScreenRecorder instance = new ScreenRecorder();
    public MediaProjection mediaProjection;

    public static ScreenRecorder getInstance() {
        return instance;
    }

    public void setMediaProjection(MediaProjection projection) {
        mediaProjection = projection;
    }
}
