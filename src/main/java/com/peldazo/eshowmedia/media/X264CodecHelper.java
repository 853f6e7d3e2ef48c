/*
 * Wraps a native H.264 encoder: ARGB frames go in through writeArgb, and encoded frames come back
 * through FrameListener. start() opens the encoder and launches two threads. One runs the native
 * EncodeLoop; the other polls GetEncFrame and copies each frame out of a direct ByteBuffer that
 * native code writes into. The volatile running flag gates writeArgb and the polling loop, and
 * stop() clears it, closes the encoder and joins both threads. The constructor registers the
 * shared buffer before start(), and start() registers a new one if an earlier run released it.
 */
package com.peldazo.eshowmedia.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class X264CodecHelper {
    public String tag = "X264CodecHelper";

    static{
        try {
            System.loadLibrary("EwEncoder");
        } catch (Exception e){
        }
    }
    /**
     * onFrame gets the same array every time, runs on the output thread, and only the first
     * dataSize bytes are valid. The next frame overwrites them, so a listener that keeps data must
     * copy it.
     */
    public interface FrameListener{
        public void onFrame(byte[] frameData, int dataSize);
    }

    private native int OpenH264Encoder(int width, int height, int fps, int bitrate);
    private native int WriteArgbSimple(byte[] argb, int width, int height, int rowStride);
    private native int CloseH264Encoder();
    private native void SetOutputBuffer(Object buffer, int size);
    private native int GetEncFrame();
    public native int EncodeLoop();

    public FrameListener listener;
    public Thread encodeThread;
    public Thread outputThread;
    public volatile boolean running = false;
    public ByteBuffer outputBuffer;//NDK C 与 JAVA 分配的 内存共享

    public int width;
    public int height;
    public int bitrate;
    public int frameRate;

    public int outputSize = 0;

    /**
     * A zero width or height falls back to 960×540. The buffer holds one YUV 4:2:0 frame of width
     * × height × 3 / 2 bytes: 960×540 gives 777,600.
     */
    public X264CodecHelper(int width, int height, int frameRate, int bitrate){
        if(width * height != 0) {
            this.width = width;
            this.height = height;
        }
        else{
            this.width = 960;
            this.height = 540;
        }
        this.bitrate = bitrate;
        this.frameRate = frameRate;

        outputSize = this.width * this.height * 3 / 2;
        outputBuffer = ByteBuffer.allocateDirect(outputSize);
        SetOutputBuffer(outputBuffer, outputSize);//构造函数，分配一次 JNI JAVA C 共享内存，循环使用，效率最高
    }

    public int start(){
        running = true;
        // OutputThread sets the buffer to null when it exits, so a restart after stop() allocates
        // and registers a fresh one.
        if (outputBuffer == null) {
            outputBuffer = ByteBuffer.allocateDirect(outputSize);
            SetOutputBuffer(outputBuffer, outputSize);
        }
        OpenH264Encoder(width, height, frameRate, bitrate);

        encodeThread = new EncodeThread();
        encodeThread.start();

        outputThread = new OutputThread();
        outputThread.start();

        return 0;
    }

    /**
     * Returns 0 without calling native code while stopped; otherwise it returns the native result.
     */
    public int writeArgb(byte[] argbBytes, int width, int height, int rowStride){
        if(!running)
            return 0;

        return WriteArgbSimple(argbBytes, width, height, rowStride);
    }

    public void setListener(FrameListener listener){
        this.listener = listener;
    }

    /**
     * Clearing running first lets the output thread leave its loop. Unless a join is interrupted,
     * no listener call is still running when stop returns.
     */
    public void stop(){
        running = false;

        CloseH264Encoder();

        try {
            encodeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            outputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public class EncodeThread extends Thread{
        @Override
        public void run() {
            EncodeLoop();
        }
    }

    public class OutputThread extends Thread{
        // 单帧最大字节数（1920x1088 YUV420）
        public final static int MAX_FRAME_SIZE = 3133440;
        public byte[] frameBuffer;

        @Override
        public void run() {
            // Allocated once per run. Frames larger than this buffer are skipped, like empty
            // results, with a 10 ms sleep.
            frameBuffer = new byte[MAX_FRAME_SIZE];
            while (running) {
                int dataSize = GetEncFrame();
                if((dataSize > 0)
                    &&(dataSize <= frameBuffer.length)) {
                    ((Buffer) outputBuffer).rewind();
                    outputBuffer.get(frameBuffer, 0, dataSize);

                    // Read into a local once, so a concurrent setListener(null) cannot change it
                    // between the null check and the call.
                    FrameListener frameListener = listener;
                    if (frameListener != null)
                        frameListener.onFrame(frameBuffer, dataSize);
                }
                else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
            outputBuffer = null;
            frameBuffer = null;
        }
    }
}
