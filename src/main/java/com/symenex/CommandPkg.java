/*
 * Holds one frame: command, sequence, a two-byte length and a payload buffer, with helpers that
 * decode the length and a battery fraction from the payload.
 */
package com.symenex;

public class CommandPkg {
	private byte command;
	private byte sequence;
	private byte lengthL;
	private byte lengthH;
	private byte[] data = new byte[0x10000];
	
	public byte getCommand() {
		return command;
	}
	
	public void setCommand(byte command) {
		this.command = command;
	}
	
	public byte getSequence() {
		return sequence;
	}
	
	public void setSequence(byte sequence) {
		this.sequence = sequence;
	}
	
	public byte getLengthL() {
		return lengthL;
	}

	public void setLengthL(byte lengthL) {
		this.lengthL = lengthL;
	}

	public byte getLengthH() {
		return lengthH;
	}

	public void setLengthH(byte lengthH) {
		this.lengthH = lengthH;
	}

	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}

	public int getLength()
	{
		// Little-endian: lengthL 0x34 and lengthH 0x12 give 0x1234, which is 4660.
		int length = Common.byteToInt(lengthL) + Common.byteToInt(lengthH) * 256;
		if (length > 0x10000)
		{
			length = 0x10000;
		}
		
		return length;
	}
	
	public float getBattery(){
		float fBattery = Common.byteToInt(data[0]) * 256 + Common.byteToInt(data[1]);
		// The first two payload bytes form a big-endian raw value, which is scaled, shifted by
		// 3.6, divided by 0.5, then clamped to 0–1. Raw 1600 gives about 0.18; raw 2048 gives 2.24
		// and is clamped to 1.
		fBattery = ((fBattery / 4096.0f * 3.3f * (2000.0f + 306.0f) / 806.0f) - 3.6f) / 0.5f;
		if (fBattery > 1.0f){
			fBattery = 1.0f;
		}
		
		if (fBattery < 0.0f){
			fBattery = 0.0f;
		}
		
		return fBattery;
	}
}
