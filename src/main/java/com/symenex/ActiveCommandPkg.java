package com.symenex;

/**
 * Holds a decoded active-tag frame: command, a one-byte length and the data.
 */
public class ActiveCommandPkg {
	private byte command;
	private byte length;
	private byte[] data = new byte[0x100];

	public byte getCommand() {
		return command;
	}

	public void setCommand(byte command) {
		this.command = command;
	}

	public int getLength() {
		return Common.byteToInt(length);
	}

	public void setLength(byte length) {
		this.length = length;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
