package com.symenex;

/**
 * Holds a decoded HF reply: command, sequence, state, op code, a one-byte length and the data.
 */
public class HFCommandPkg {
	private byte command;
	private byte sequence;
	private byte state;
	private byte opCode;
	private byte length;
	private byte[] data = new byte[0x100];

	public void setCommand(byte command) {
		this.command = command;
	}

	public void setSequence(byte sequence) {
		this.sequence = sequence;
	}

	public int getState() {
		return Common.byteToInt(state);
	}

	public void setState(byte state) {
		this.state = state;
	}

	public void setOpCode(byte opCode) {
		this.opCode = opCode;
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
