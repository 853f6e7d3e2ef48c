package app.screen;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * A capture path as CaptureManager drives it. Call order: setOutputPath, setQuality (the stream
 * port), setMuted (FEC on or off), setRotation (the capture option), startProjection, then stop()
 * begins the capture and reset() ends it.
 */
public interface CaptureController {
    void setProjection(MediaProjection projection);

    void setMuted(boolean isMuted);

    int getCaptureState();

    int getDuration();

    int getBitrate();

    void setQuality(int quality);

    void setRotation(int captureMode);

    void setOutputPath(String path);

    String getMessage();

    boolean startProjection(Context context, Intent projectionData, int quality);

    void stop();

    void reset();

    boolean isSupported(int support);
}
