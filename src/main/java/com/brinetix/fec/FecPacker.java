/*
 * Wraps a native packer library: the constructor clamps the group and redundancy sizes, registers
 * a 2048-byte direct buffer with native code, allocates a heap array of the same size and then
 * initialises native state. Frames go in through nativeFecPackerWriteFrame. Native code reports
 * each output unit by calling onFecPackerDataUnit, which copies the unit into the heap array and
 * passes it to the callback. The buffers and callback are static, so every instance shares them.
 */
package com.brinetix.fec;

import java.nio.ByteBuffer;

public class FecPacker
{

	public static String TAG = FecPacker.class.getSimpleName();

	public static FecPacker.DataUnitCallback onDataUnitCallback;

	/*与底层交互共用一块内存，初始化时预先分配*/
	public final static int BUFFER_SIZE = 2048;
	public static ByteBuffer directBuffer;
	public static byte[]buffer;

	private native int nativeFecPackerInit(int group_size, int redundancy_size,  int class_this);

	private native int nativeFecPackerUninit();

	public native int nativeFecPackerWriteFrame(int marker, byte[]data , int length);

	public native void nativeSetPackerDataUnitBuffer(Object  buffer , int size);

	public static void onFecPackerDataUnit(int length ) {
		// Rewinding starts each copy at byte 0, because get advances the buffer's position. The
		// length must not exceed 2048.
		directBuffer.rewind();
		directBuffer.get(buffer, 0, length);
		//这个函数由Native层调用
		DataUnitCallback callback = onDataUnitCallback;
		if(null != callback) {

			callback.onDataUnit(buffer , length);
		}
	}


	native public String getNativeVersion();

	static {
		System.loadLibrary("fpacker");
	}

	public FecPacker(int group_size , int redundancy_size)
	{
		super();
		// Group size ends in 4..16. Redundancy is capped at the group size before being raised to
		// 2, so (20, 1) gives 16 and 2, and (4, 10) gives 4 and 4.
		if(group_size < 4)
			group_size = 4;

		if(group_size > 16)
			group_size = 16;

		if(redundancy_size > group_size)
			redundancy_size = group_size;

		if(redundancy_size < 2)
			redundancy_size = 2;

		getNativeVersion();
		directBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		nativeSetPackerDataUnitBuffer(directBuffer,BUFFER_SIZE);
		buffer = new byte[BUFFER_SIZE];
		nativeFecPackerInit( group_size ,  redundancy_size, 0);
	}

	static public void setOnDataUnitCallback(DataUnitCallback callback)
	{
		onDataUnitCallback = callback;
	}

	public void Destroy()
	{
		nativeFecPackerUninit();
		directBuffer = null;
		buffer = null;
	}

	public interface DataUnitCallback {
		void onDataUnit(byte[] unit, int unit_size);
	}

};
