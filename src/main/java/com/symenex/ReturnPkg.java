package com.symenex;

/**
 * Process-wide reply state. Every field is static, so all users share one reply. Each field is
 * volatile on its own, so a group of setter calls is not seen atomically.
 */
public class ReturnPkg {

	/**
	 * @return the haveReturn
	 */
	public static boolean isHaveReturn() {
		return haveReturn;
	}

	/**
	 * @param have_return
	 *            the haveReturn to set
	 */
	public static void setHaveReturn(boolean have_return) {
		haveReturn = have_return;
	}

	/**
	 * @return the command
	 */
	public static byte getCommand() {
		return command;
	}

	/**
	 * @param cmd
	 *            the command to set
	 */
	public static void setCommand(byte cmd) {
		command = cmd;
	}

	/**
	 * @return the sequence
	 */
	public static byte getSequence() {
		return sequence;
	}

	/**
	 * @param sqc
	 *            the sequence to set
	 */
	public static void setSequence(byte sqc) {
		sequence = sqc;
	}

	/**
	 * @return the length
	 */
	public static int getLength() {
		return length;
	}

	/**
	 * @param lth
	 *            the length to set
	 */
	public static void setLength(int lth) {
		length = lth;
	}

	/**
	 * @return the data
	 */
	public static byte[] getData() {
		return data;
	}

	/**
	 * @param dt
	 *            the data to set
	 */
	public static void setData(byte[] dt) {
		data = dt;
	}

	/**
	 * Resets everything except data, which keeps its last contents.
	 */
	public static void initialize() {
		ReturnPkg.command = 0;
		ReturnPkg.sequence = 0;
		ReturnPkg.length = 0;
		ReturnPkg.haveReturn = false;
	}

	private static volatile boolean haveReturn;
	private static volatile byte command;
	private static volatile byte sequence;
	private static volatile int length;
	/**
	 * volatile covers only the reference, not writes into the array.
	 */
	private static volatile byte[] data = new byte[0x10000];
}
