/*
 * Drives HF through the handset. Each request goes out as an inner HF frame wrapped in an outer
 * 0x32 frame. Each reply set up with ft.answer is a bare HF frame: its state byte becomes the
 * return value and its data is copied into the caller's buffer. A missing reply returns 0x80, and
 * the next call still reads its own reply.
 */
package com.symenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class HFTest extends Handset {
	static final byte[] SERIAL = bytes(0xDE, 0xAD, 0xBE, 0xEF);
	static final byte[] KEY = bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
	HF hf;

	@Before
	public void start() {
		hf = new HF(open());
	}

	/** 0x1b, command, sequence, state, op code, length, data, bcc. */
	static byte[] reply(int command, int state, byte[] data) {
		// The state argument lands in the fourth byte, which the calls return; writeBlock below
		// returns the 5 put there.
		return frame(bytes(0x1b, command, 0, state, 0, data.length), data);
	}

	/** The inner HF frame in the outer 0x32 frame. */
	static byte[] request(int command, byte[] data) {
		return frame(0x32, frame(bytes(0x1b, command, 0, 0, 0, data.length), data));
	}

	/**
	 * Bytes 1, 2, 3 and onward. The cast wraps, so the 256th byte is 0 and the run starts over.
	 */
	static byte[] counting(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (i + 1);
		}
		return data;
	}

	@Test
	public void readSerialNumberCopiesTheReply() {
		hf.on();
		assertWritten(bytes(0x1b, 0x30, 0, 2, 0, 0, 0, 0));
		ft.answer(reply(0x01, 0, SERIAL));
		byte[] serial = new byte[4];
		assertEquals(0, hf.readSerialNumber(serial));
		assertArrayEquals(SERIAL, serial);
		assertWritten(request(0x01, new byte[0]));
	}

	@Test
	public void blocksAreReadAndWritten() {
		byte[] block = counting(16);
		byte[] read = new byte[16];
		ft.answer(reply(0x02, 0, block));
		assertEquals(0, hf.readBlock(SERIAL, 4, 0x60, KEY, read));
		assertArrayEquals(block, read);
		// Serial, block 4, 0x60 and the six key bytes, in that order.
		assertWritten(request(0x02, concat(SERIAL, bytes(4, 0x60), KEY)));

		ft.answer(reply(0x03, 0x05, new byte[0]));
		assertEquals(5, hf.writeBlock(SERIAL, 4, 0x60, KEY, block));
		assertWritten(request(0x03, concat(SERIAL, bytes(4, 0x60), KEY, block)));
	}

	@Test
	public void sectorsAreReadAndWritten() {
		byte[] sector = counting(32);
		byte[] read = new byte[32];
		ft.answer(reply(0x06, 0, sector));
		assertEquals(0, hf.readSector(SERIAL, 0x13, 0x60, KEY, read));
		assertArrayEquals(sector, read);
		assertWritten(request(0x06, concat(SERIAL, bytes(0x13, 0x60), KEY)));

		ft.answer(reply(0x07, 0, new byte[0]));
		assertEquals(0, hf.writeSector(SERIAL, 0x13, 0x60, KEY, sector));
		assertWritten(request(0x07, concat(SERIAL, bytes(0x13, 0x60), KEY, sector)));

		// Sector number 0 fails before anything is sent.
		int written = ft.output().length;
		// 0x13 was accepted above; 0x10 returns 0x80 and the output length is unchanged.
		assertEquals(0x80, hf.writeSector(SERIAL, 0x10, 0x60, KEY, sector));
		assertEquals(written, ft.output().length);
	}

	@Test
	public void noReplyIsAFailureAndTheNextReplyIsRead() {
		// No reply is set up for this call.
		assertEquals(0x80, hf.readSerialNumber(new byte[4]));
		byte[] block = counting(16);
		byte[] read = new byte[16];
		ft.answer(reply(0x02, 0, block));
		assertEquals(0, hf.readBlock(SERIAL, 4, 0x60, KEY, read));
		assertArrayEquals(block, read);
	}
}
