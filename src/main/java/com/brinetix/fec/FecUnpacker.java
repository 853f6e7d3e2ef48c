/*
 * Wraps a native unpacker library: units written through the static nativeFecUnpackerWriteDataUnit
 * come back as frames through onFecUnpackerFrame. That method copies length bytes from the shared
 * direct buffer into frameBuffer and passes them to the static callback. The constructor registers
 * both buffers before native init.
 */
package com.brinetix.fec;

import java.nio.ByteBuffer;

public class FecUnpacker
{

	public static String TAG = FecUnpacker.class.getSimpleName();
	public static FecUnpacker.FrameCallback onFrameCallback;

	public static ByteBuffer directBuffer;
	public final static int FRAME_BUFFER_SIZE = 3133440;
	public static byte[]frameBuffer;


	private native int nativeFecUnpackerInit(int class_this);

	private native int nativeFecUnpackerUninit();

	static  public native int nativeFecUnpackerWriteDataUnit(byte[]unit_buffer, int  unit_size);

	public native void nativeSetUnpackerFrameDirectBuffer(Object  buffer, int size);

	public static void onFecUnpackerFrame( int length)
	{
		// Rewinding is required because get advances the position. Without it, a second frame
		// would be read from where the first ended.
		directBuffer.rewind();
		directBuffer.get(frameBuffer, 0, length);
		//这个函数由Native层调用
		FrameCallback callback = onFrameCallback;
		if(null != callback) {
			callback.onFrame(frameBuffer,length );
		}
	}

	native public String getNativeVersion();

	static {
		System.loadLibrary("funpacker");
	}

	public FecUnpacker()
	{
		super();
		getNativeVersion();
		directBuffer = ByteBuffer.allocateDirect(FRAME_BUFFER_SIZE);
		nativeSetUnpackerFrameDirectBuffer(directBuffer,FRAME_BUFFER_SIZE);
		frameBuffer = new byte[FRAME_BUFFER_SIZE];
		// Init runs last, so both buffers already exist by the time native code can report a
		// frame.
		nativeFecUnpackerInit(0);
	}

	static public void setOnFrameCallback(FrameCallback callback)
	{
		onFrameCallback = callback;
	}

	public void Destroy()
	{
		nativeFecUnpackerUninit();
		directBuffer = null;
	}


	public interface FrameCallback {
		void onFrame(byte[] frame, int length);
	}

};
