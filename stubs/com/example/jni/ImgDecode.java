/*
 * Stand-in for the ID card module's closed native photo decoder: instead of decoding the photo it
 * writes the 1024 input bytes as a 32x32 8-bit grey BMP.
 */
package com.example.jni;

public class ImgDecode {

	/**
	 * @return the length of the BMP written into out
	 */
	public int unpackData(byte[] in, byte[] out) {
		int side = 32;
		int offset = 54 + 256 * 4;
		int length = offset + side * side;
		java.util.Arrays.fill(out, 0, offset, (byte) 0);
		out[0] = 'B';
		out[1] = 'M';
		putInt(out, 2, length);
		putInt(out, 10, offset);
		putInt(out, 14, 40);
		putInt(out, 18, side);
		putInt(out, 22, side);
		out[26] = 1;
		out[28] = 8;
		putInt(out, 34, side * side);
		for (int i = 0; i < 256; i++) {
			out[54 + i * 4] = (byte) i;
			out[55 + i * 4] = (byte) i;
			out[56 + i * 4] = (byte) i;
		}
		System.arraycopy(in, 0, out, offset, side * side);
		return length;
	}

	private void putInt(byte[] out, int index, int value) {
		for (int i = 0; i < 4; i++) {
			out[index + i] = (byte) (value >> (8 * i));
		}
	}
}
