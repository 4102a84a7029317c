/*
 * Drives Active through an in-memory handset. Tag frames fed with ft.input are checked against the
 * queue that getSize and getItem drain, and status frames against the Handler's messages. Each
 * command is checked against the exact bytes written. Each test builds a fresh Active on a newly
 * opened device in start.
 */
package com.symenex;

import static org.junit.Assert.assertEquals;

import com.symenex.pakage.ActiveTag;

import org.junit.Before;
import org.junit.Test;

public class ActiveTest extends Handset {
	/**
	 * Read back as id 96010203, lot 2021, battery 4 and type CMC3606.
	 */
	static final byte[] FIND = bytes(0x96, 0x01, 0x02, 0x03, 0x04, 0x20, 0x21);
	/**
	 * Read back as id 9A0A0B0C with battery 3.
	 */
	static final byte[] SLIM = bytes(0x9A, 0x0A, 0x0B, 0x0C, 0x03);
	Active active;

	@Before
	public void start() {
		active = new Active(open(), handler);
	}

	/** 0x1b, 0xF5, three sequence bytes, length, data, bcc. */
	static byte[] tagFrame(byte[] data) {
		return frame(bytes(0x1b, 0xF5, 1, 2, 3, data.length), data);
	}

	/** The inner active command frame in the outer 0x32 frame. */
	static byte[] command(byte[] data) {
		return frame(0x32, frame(bytes(0x1b, 0x75, 0, 0, 0, data.length), data));
	}

	@Test
	public void tagsAreQueuedOnlyWhileTheirReceivingIsOn() throws Exception {
		// With both receiving flags off, these two frames must leave the queue empty after 300 ms.
		ft.input(concat(tagFrame(FIND), tagFrame(SLIM)));
		Thread.sleep(300);
		assertEquals(0, active.getSize());

		active.setReceiveFindTag(true);
		active.setReceiveSlimTag(true);
		ft.input(concat(tagFrame(FIND), tagFrame(SLIM)));
		// Polls up to 20 times at 50 ms each, so it waits at most about a second for both tags.
		for (int i = 0; i < 20 && active.getSize() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, active.getSize());
		ActiveTag tag = active.getItem();
		assertEquals("96010203", tag.getTagId());
		assertEquals("2021", tag.getLotNO());
		assertEquals(4, tag.getBattery());
		assertEquals(Active.CMC3606, tag.getTagType());
		tag = active.getItem();
		assertEquals("9A0A0B0C", tag.getTagId());
		assertEquals(3, tag.getBattery());
	}

	@Test
	public void aStopRightAfterARestartHolds() throws Exception {
		active.setReceiveSlimTag(true);
		// stopRead, runRead, stopRead in a row must leave the reader stopped, so the slim frame
		// fed 100 ms later is never queued.
		active.stopRead();
		active.runRead();
		active.stopRead();
		Thread.sleep(100);
		ft.input(tagFrame(SLIM));
		Thread.sleep(300);
		assertEquals(0, active.getSize());
	}

	@Test
	public void statusFramesBecomeMessages() throws Exception {
		// A 0x92 byte after the four id bytes gives MSG_FIND_OK and a 0x98 gives
		// MSG_SET_LOTNUMBER_OK; each message carries the id as hex.
		ft.input(tagFrame(bytes(0x96, 0x01, 0x02, 0x03, 0x92, 0x00, 0x00)));
		assertEquals("96010203", message(Device.MSG_FIND_OK).obj);
		ft.input(tagFrame(bytes(0x98, 0x05, 0x06, 0x07, 0x98, 0x00, 0x00)));
		assertEquals("98050607", message(Device.MSG_SET_LOTNUMBER_OK).obj);
	}

	@Test
	public void commandsWriteTheirFrames() {
		active.on();
		assertWritten(bytes(0x1b, 0x30, 0, 2, 0, 0, 0, 0));
		active.findTag(bytes(0x96, 1, 2, 3), 5);
		// Worked bytes: the id, 0x12, five zeros, then the 5 passed in. The CMC3609 form below
		// puts 0x9A FF FF FF where the id went, and the two lot bytes just before the count.
		assertWritten(command(bytes(0x96, 1, 2, 3, 0x12, 0, 0, 0, 0, 0, 5)));
		active.findTag(Active.CMC3609, bytes(0x20, 0x21), 3);
		assertWritten(command(bytes(0x9A, 0xFF, 0xFF, 0xFF, 0x12, 1, 0xFF, 0xFF, 0x20, 0x21, 3)));
		active.changeLotNO(bytes(0x96, 1, 2, 3), bytes(0x30, 0x31));
		assertWritten(command(bytes(0x96, 1, 2, 3, 0x18, 0x30, 0x31)));
	}
}
