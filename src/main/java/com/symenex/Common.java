package com.symenex;

/**
 * Byte helpers shared by every module: unsigned values, the frames' XOR check, copies, hex text
 * and the fingerprint packet's sum; and the wait for a reader thread that was told to stop.
 */
public class Common {

	public static int byteToInt(byte data) {
		return data & 0xFF;
	}

	/**
	 * XOR of length bytes from offset; 0 for length 0, when data may be null.
	 */
	public static byte bcc(byte[] data, int offset, int length) {
		byte bcc = 0;
		for (int i = 0; i < length; i++) {
			bcc ^= data[offset + i];
		}
		return bcc;
	}

	/**
	 * Copies length bytes of src from srcPos into dest at destPos; nothing for length 0, when src
	 * may be null.
	 */
	public static void memcpy(byte[] dest, byte[] src, int destPos, int srcPos, int length) {
		if (length > 0) {
			System.arraycopy(src, srcPos, dest, destPos, length);
		}
	}

	/**
	 * Two upper-case hex digits a byte, no separator.
	 */
	public static String arrByte2String(byte[] data, int offset, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append(String.format("%02X", byteToInt(data[offset + i])));
		}
		return text.toString();
	}

	/**
	 * The sum of the unsigned bytes as a short.
	 */
	public static short checkSum(byte[] data, int offset, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += byteToInt(data[offset + i]);
		}
		return (short) sum;
	}

	/**
	 * Waits until thread has ended; nothing for null.
	 */
	public static void join(Thread thread) {
		try {
			if (thread != null) {
				thread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
