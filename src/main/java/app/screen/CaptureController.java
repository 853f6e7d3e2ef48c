package app.screen;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * A capture path as CaptureManager drives it. Call order: setAddress, setStreamPort,
 * setFecEnabled, setCaptureMode (the capture option), startProjection, then start() begins the
 * capture and reset() ends it.
 */
public interface CaptureController {
    void setProjection(MediaProjection projection);

    void setFecEnabled(boolean fecEnabled);

    int getStreamPort();

    int getCaptureWidth();

    int getCaptureHeight();

    void setStreamPort(int streamPort);

    void setCaptureMode(int captureMode);

    void setAddress(String address);

    String getAddress();

    boolean startProjection(Context context, Intent projectionData, int quality);

    void start();

    void reset();

    boolean isSupported(int support);
}
