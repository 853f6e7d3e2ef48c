/*
 * Captures the screen in software and streams it as H.264. A MediaProjection mirrors the display
 * into a single-image RGBA ImageReader, and ImageAvailableHandler copies each frame on its own
 * handler thread into X264CodecHelper. EncodedFrameListener receives the encoded output, marks key
 * frames and passes it to writeFrame, which either sends it through FrameSender or feeds
 * FecPacker, whose data units come back through FecDataCallback to the same sender. The capture
 * size comes from orientation, quality and the real screen size, while the bitrate and FEC group
 * sizes depend on whether the address ends in ".1". Fields such as stopped, fps and frameSender
 * are shared between the caller's thread, the image thread and the encoder's callbacks.
 */
package com.peldazo.eshowmedia.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.brinetix.fec.FecPacker;

import app.screen.CaptureController;
import app.screen.FrameSender;

import java.nio.ByteBuffer;

/**
 * Software capture path: the screen is mirrored into an ImageReader, and each RGBA frame is
 * encoded by X264CodecHelper. The result goes to FrameSender either directly or through FecPacker.
 * Call order: setAddress, then startProjection, then start() to begin capture and reset() to
 * tear it down.
 */
public class SwScreenRecorder implements CaptureController {
    /**
     * These are only starting values. updateCaptureSize overwrites them, and getCaptureWidth,
     * getCaptureHeight and start() all run it.
     */
    public int width = 1920;
    public int height = 1080;
    public int dpi;
    /**
     * Checked at the top of each image callback, so frames are dropped once reset() runs or the
     * virtual display could not be made; started only guards against a second start().
     */
    public boolean stopped = false;
    public int bitrate;
    public MediaProjection mediaProjection = null;
    /**
     * True only when startProjection obtained the projection itself. reset() stops and drops the
     * projection only in that case, so one passed in through setProjection keeps running.
     */
    public boolean projectionOwned = false;
    public int streamPort;
    public String address;
    public boolean started;
    public Surface surface;
    public X264CodecHelper codecHelper;
    public MediaProjectionManager projectionManager;
    public ImageReader imageReader;
    public FrameSender frameSender;
    public String tag = "ScreenRecorderSwImp";
    /**
     * Output rate measured by updateFps. It starts at 30, so pacing in the image callback is
     * active before the first five-second measurement.
     */
    public long fps = 30;
    public static final int FRAME_RATE = 30;
    public Intent captureIntent;
    public HandlerThread handlerThread;
    public Handler handler;
    public Context context;
    public boolean fecEnabled = false;// fec使能标识
    public int captureMode = -1;
    // quality and capture size
    public static final int HIGH_QUALITY = 1;
    public static final int PORTRAIT_HIGH_WIDTH = 608;
    public static final int PORTRAIT_HIGH_HEIGHT = 1080;
    public static final int LANDSCAPE_HIGH_WIDTH = 1920;
    public static final int LANDSCAPE_HIGH_HEIGHT = 1080;
    public static final int PORTRAIT_LOW_WIDTH = 406;
    public static final int PORTRAIT_LOW_HEIGHT = 720;

    public static final int LANDSCAPE_LOW_WIDTH = 1280;
    public static final int LANDSCAPE_LOW_HEIGHT = 720;

    public boolean highQuality;//quality 为 HIGH_QUALITY 时为 true
    public FecPacker fecPacker = null;
    public VirtualDisplay virtualDisplay;

    /**
     * lastFpsTime stays 0 until the first encoded frame; frameCount counts frames since the last
     * fps update.
     */
    public long lastFpsTime = 0L;
    public int frameCount = 0;

    /**
     * Runs on handlerThread's looper. With maxImages of 1, each image must be closed before the
     * next can be acquired, so the callback's run time, including its sleep, bounds the capture
     * rate.
     */
    public class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            if (stopped) {
                return;
            }
            long startTime = System.currentTimeMillis();
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }

            // Process the image
            Image.Plane[] planes = image.getPlanes();
            if (planes == null || planes.length < 1) {
                return;
            }
            ByteBuffer pixelBuffer = planes[0].getBuffer();
            if (pixelBuffer == null) {
                return;
            }
            // Rows may be padded beyond width*4 bytes, so the stride is passed on to let the
            // encoder skip the padding; for example, a 1920-wide RGBA row holds 7680 pixel bytes
            // and any stride above that is padding.
            int rowStride = planes[0].getRowStride();
            int width = image.getWidth();
            int height = image.getHeight();

            // The whole plane buffer, padding included, is copied into a new array; rewind makes
            // the read start at byte 0.
            byte[] pixelData = new byte[pixelBuffer.capacity()];
            pixelBuffer.rewind();
            pixelBuffer.get(pixelData);

            if (codecHelper != null) {
                codecHelper.writeArgb(pixelData, width, height, rowStride);
            }
            // Closing the image frees the reader's only slot for the next frame.
            image.close();
            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;
            // The frame budget is 1000/30 = 33 ms in integer math, so an encode of 10 ms leaves 23
            // ms to sleep. There is no sleep when 1 ms or less is left, or once the measured fps
            // has fallen to 20 or below.
            long remainingFrameTime = (1000 / FRAME_RATE) - timeTaken;
            // 控制帧率
            if (remainingFrameTime > 1 && fps > 20) {
                try {
                    Thread.sleep(remainingFrameTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static SwScreenRecorder instance = null;

    /**
     * The recorder is created on the first call and later calls return the same object, so state
     * left by one capture is seen by the next.
     */
    public static SwScreenRecorder getInstance() {
        if (instance == null) {
            instance = new SwScreenRecorder();
        }
        return instance;
    }

    @Override
    public void setProjection(MediaProjection projection) {
        // A null projection is ignored and any projection already held is kept.
        if (projection != null) {
            mediaProjection = projection;
            projectionOwned = false;
        }
    }

    @Override
    public void setFecEnabled(boolean fecEnabled) {
        this.fecEnabled = fecEnabled;
    }

    @Override
    public int getStreamPort() {
        return streamPort;
    }

    @Override
    public int getCaptureWidth() {
        // Recomputes both width and height as a side effect. It reads context, so startProjection
        // must have run first.
        updateCaptureSize();
        return width;
    }

    @Override
    public int getCaptureHeight() {
        updateCaptureSize();
        return height;
    }

    @Override
    public void setStreamPort(int streamPort) {
        this.streamPort = streamPort;
    }

    @Override
    public void setCaptureMode(int captureMode) {
        this.captureMode = captureMode;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String getAddress() {
        return address;
    }

    // start projection
    @Override
    public boolean startProjection(Context context, Intent projectionData, int quality) {
        this.context = context;
        this.captureIntent = projectionData;

        // initFec reads address, so setAddress has to come before this call.
        initFec();//创建fec

        // reset() sets the sender to null, so startProjection must run again before each start().
        if (frameSender == null) {
            frameSender = new FrameSender();
        }
        // A projection given through setProjection is reused and stays not owned; a new one is
        // created from the consent intent only when none is held.
        if (mediaProjection == null) {
            projectionManager = (MediaProjectionManager) context.getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE);
            if (projectionManager == null) {
                return false;
            }
            try {
                // A projection obtained here is owned, so reset() stops it.
                mediaProjection = projectionManager.getMediaProjection(
                        Activity.RESULT_OK, projectionData);
            } catch (Exception e) {
                return false;
            }
            projectionOwned = true;
        }
        highQuality = quality == HIGH_QUALITY;
        return true;
    }

    @Override
    public void start() {
        // started is set before the projection check, so a start() with no projection leaves
        // started true and later start() calls do nothing until reset().
        if (started) {
            return;
        }
        started = true;
        stopped = false;
        if (mediaProjection == null) {
            return;
        }
        //获取屏幕参数
        width = getCaptureWidth();
        height = getCaptureHeight();
        //配置发送端
        frameSender.configure(address, streamPort);
        // Bitrate in bits per second. Addresses ending in ".1" get 6 000 000 at high quality or 4
        // 800 000 at low; all others get 4 000 000 or 3 200 000.
        if (address.endsWith(".1")) {
            bitrate = highQuality ? 6000000 : 4800000;
        } else {
            bitrate = highQuality ? 4000000 : 3200000;
        }
        dpi = context.getResources().getDisplayMetrics().densityDpi;//屏幕dpi
        handlerThread = new HandlerThread("image invoked thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // The reader is sized to the capture size, so the mirrored screen is rendered into the
        // virtual display at that size rather than scaled in code.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        surface = imageReader.getSurface();
        imageReader.setOnImageAvailableListener(new ImageAvailableHandler(), handler);

        //初始化X264编码器
        codecHelper = new X264CodecHelper(width, height, FRAME_RATE, bitrate);
        codecHelper.listener = new EncodedFrameListener();
        codecHelper.start();
        // mirrors the screen contents into the image reader surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecoder-display",
                width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null);
        // Without a display no frames arrive; stopped makes any callback return at once, while
        // started stays true until reset().
        if (virtualDisplay == null) {
            stopped = true;
        }
    }

    @Override
    public void reset() {
        // The flags are set first so that a callback already running sees stopped and returns
        // early.
        started = false;
        stopped = true;
        if (handlerThread != null) {
            // No frame is handed on any more; quit then join waits for a callback in progress,
            // including its pacing sleep, to finish before the encoder and the reader are released.
            imageReader.setOnImageAvailableListener(null, null);
            handlerThread.quit();
            try {
                handlerThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            handlerThread = null;
        }
        // The encoder is stopped only after the image thread has ended, so writeArgb is no longer
        // being called.
        if (codecHelper != null) {
            codecHelper.stop();
            codecHelper = null;
        }
        if (frameSender != null) {
            frameSender.close();
            frameSender = null;
        }
        // The display, which renders into the reader's surface, is released before the reader is
        // closed.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projectionOwned) {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            if (projectionManager != null) {
                projectionManager = null;
            }
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // Released last, so the next startProjection builds a packer with the group sizes current
        // at that time.
        releaseFec();

    }

    @Override
    public boolean isSupported(int support) {
        // Reports every support value as available.
        return true;
    }

    /**
     * encoded frame listener
     */
    public class EncodedFrameListener implements X264CodecHelper.FrameListener {

        @Override
        public void onFrame(byte[] frame, int size) {
            int type = -1;
            // Reads the NAL unit type from the low five bits after a four- or three-byte Annex B
            // start code. For example, 00 00 00 01 67 gives 0x67 & 0x1f = 7; without a start code,
            // type stays -1.
            if (frame[0] == 0 && frame[1] == 0 && frame[2] == 0 && frame[3] == 1) {
                type = frame[4] & 0x1f;
            } else if (frame[0] == 0 && frame[1] == 0 && frame[2] == 1) {
                type = frame[3] & 0x1f;
            }
            // Types 7 (SPS), 8 (PPS) and 5 (IDR slice) count as key frames; only the first NAL
            // unit in the buffer is examined.
            boolean isKeyFrame = type == 7 || type == 8 || type == 5;
            writeFrame(frame, 0, size, isKeyFrame);
        }
    }

    /**
     * write an encoded frame
     */
    private void writeFrame(byte[] frame, int offset, int size, boolean isKeyFrame) {

        // With FEC on, the offset is not used and the data leaves later through FecDataCallback;
        // fps is updated for every frame on either path.
        if (fecEnabled) {
            fecPacker.nativeFecPackerWriteFrame(isKeyFrame ? 1 : 0, frame, size);
        } else {
            frameSender.sendFrame(frame, offset, size);
        }
        updateFps();
    }

    /**
     * create fec packer
     */
    private void initFec() {
        // Group and redundancy sizes come from the static config loaded when the service starts;
        // ".1" addresses use the dotOne pair.
        int groupSize = h.BuildConfig.fecFirst;
        int redundancySize = h.BuildConfig.fecSecond;
        if (address.endsWith(".1")) {
            groupSize = h.BuildConfig.dotOneFecFirst;
            redundancySize = h.BuildConfig.dotOneFecSecond;
        }
        // An existing packer is kept, so new sizes take effect only after releaseFec. The packer
        // is built even when FEC is off.
        if (fecPacker == null) {
            fecPacker = new FecPacker(groupSize, redundancySize);
            // The callback is set on the FecPacker class, not on this packer instance.
            FecPacker.setOnDataUnitCallback(new FecDataCallback());
        }
    }

    private void releaseFec() {
        if (fecPacker != null) {
            fecPacker.Destroy();
            fecPacker = null;
        }
    }

    /**
     * fec data callback
     */
    public class FecDataCallback implements FecPacker.DataUnitCallback {

        @Override
        public void onDataUnit(byte[] data, int size) {
            // Units that arrive after reset() has cleared the sender are dropped.
            if (frameSender != null) {
                frameSender.sendDataUnit(data, size);
            }
        }
    }

    private void updateFps() {
        frameCount++;
        // The first call only sets the start time, so the first interval counts from the first
        // frame.
        if (lastFpsTime == 0L) {
            lastFpsTime = System.currentTimeMillis();
        }
        long elapsedTime = System.currentTimeMillis() - lastFpsTime;
        if (elapsedTime >= 5000) { // 5秒更新一次FPS
            lastFpsTime = System.currentTimeMillis();
            // Frames per second over the interval, using integer division; for example, 140 frames
            // in 5000 ms give 28.
            fps = (frameCount * 1000) / elapsedTime;
            frameCount = 0;
        }
    }

    /**
     * 更新屏幕尺寸
     **/
    private void updateCaptureSize() {
        // These locals shadow the fields: width and height here are the real screen pixels, while
        // this.width and this.height are the target.
        int width;
        int height;
        int compressWidth;
        int compressHeight;

        Configuration configuration = context.getResources().getConfiguration();
        //获取WindowManager 对象
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        // Targets are landscape 1920x1080 or 1280x720 and portrait 608x1080 or 406x720, chosen by
        // quality; an undefined orientation gets 1920x1080 whatever the quality.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.width = highQuality ? LANDSCAPE_HIGH_WIDTH : LANDSCAPE_LOW_WIDTH;
            this.height = highQuality ? LANDSCAPE_HIGH_HEIGHT : LANDSCAPE_LOW_HEIGHT;
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.width = highQuality ? PORTRAIT_HIGH_WIDTH : PORTRAIT_LOW_WIDTH;
            this.height = highQuality ? PORTRAIT_HIGH_HEIGHT : PORTRAIT_LOW_HEIGHT;
        } else {
            this.width = LANDSCAPE_HIGH_WIDTH;
            this.height = LANDSCAPE_HIGH_HEIGHT;
        }

        compressWidth = this.width;
        compressHeight = this.height;

        // In capture mode 12 or with scaleToFit, the real screen is shrunk to fit inside the
        // target while keeping its aspect ratio; a smaller screen is not enlarged. Otherwise the
        // fixed target is used unchanged.
        if (captureMode == 12 || h.BuildConfig.scaleToFit) {
            // 等比压缩
            if (width > this.width || height > this.height) {
                // 横竖屏超出设定值
                if (width > this.width && height > this.height) {
                    float ratio_w = width / (float) this.width;
                    float ratio_h = height / (float) this.height;
                    // When both sides are too large, the side with the larger ratio is pinned. For
                    // a portrait high target of 608x1080 and a 1080x2400 screen, the ratios are
                    // 1.78 and 2.22, so width = 1080*1080/2400 = 486.
                    if (ratio_w >= ratio_h) {
                        compressHeight = (this.width * height) / width;
                    } else {
                        compressWidth = (width * this.height) / height;
                    }
                } else {
                    // 只是一边有超出情况
                    if (height > this.height) {
                        // When one side is too large, that side is pinned. For a landscape high
                        // target of 1920x1080 and a 2400x1080 screen, height = 1920*1080/2400 =
                        // 864.
                        compressWidth = (this.height * width) / height;
                    } else if (width > this.width) {
                        compressHeight = (this.width * height) / width;
                    }
                }
            }
            // Both sides are rounded down to multiples of 4, so 486 becomes 484.
            compressWidth = (compressWidth / 4) * 4;
            compressHeight = (compressHeight / 4) * 4;
            this.width = compressWidth;
            this.height = compressHeight;
        }
    }
}
