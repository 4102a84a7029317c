package com.symenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ftdi.j2xx.D2xxManager;
import com.symenex.Device.LockBlock;
import com.symenex.Device.LockType;

import org.junit.Before;
import org.junit.Test;

public class DeviceTagTest extends Handset {
	static final byte[] PASSWORD = bytes(0x11, 0x22, 0x33, 0x44);
	static final byte[] SENT_PASSWORD = bytes(0x44, 0x33, 0x22, 0x11);
	Device device;

	@Before
	public void connect() {
		device = new Device(D2xxManager.getInstance(context), context, handler);
		ft = device.getDevice();
	}

	@Test
	public void tagMemoryIsReadWrittenAndSelected() {
		ft.answer(frame(0x26, bytes(0x12, 0x34, 0xAB, 0xCD)));
		assertEquals("1234ABCD", device.readUhfTag(3, 0, 2, PASSWORD, true));
		assertWritten(frame(0x26, concat(bytes(3, 0, 2), SENT_PASSWORD)));

		byte[] out = new byte[4];
		ft.answer(frame(0x26, bytes(0x12, 0x34, 0xAB, 0xCD)));
		assertTrue(device.readUhfTag(1, 2, 2, PASSWORD, out));
		assertArrayEquals(bytes(0x12, 0x34, 0xAB, 0xCD), out);
		// A result shorter than count * 2 bytes fails before anything is sent.
		assertFalse(device.readUhfTag(1, 2, 3, PASSWORD, out));
		assertEquals(-1, indexOf(ft.output(), bytes(0x1b, 0x26, 0, 7, 0, 1, 2, 3)));

		ft.answer(frame(0x27, bytes(0)));
		assertTrue(device.writeUhfTag(3, 4, 1, PASSWORD, bytes(0xBE, 0xEF)));
		assertWritten(frame(0x27, concat(bytes(3, 4, 1), SENT_PASSWORD, bytes(0xBE, 0xEF))));

		device.setSelect(1, 32, 96, DeviceTest.EPC);
		assertWritten(frame(0x60, concat(bytes(1, 32, 0, 96, 0), DeviceTest.EPC)));
		device.exitSelect();
		assertWritten(bytes(0x1b, 0x61, 0, 2, 0, 0, 0, 0));
	}

	@Test
	public void macAndOemRegistersAreWrittenAndRead() {
		byte[] value = bytes(0x00, 0x00, 0x12, 0x0F);
		byte[] out = new byte[4];
		ft.answer(frame(0x21, bytes(0)));
		assertTrue(device.writeMacRegister((short) 0x0B01, 0x01020304));
		assertWritten(frame(0x21, bytes(0x0B, 0x01, 1, 2, 3, 4)));
		ft.answer(frame(0x22, value));
		assertEquals("0000120F", device.readMacRegister((short) 0x0B01));
		assertWritten(frame(0x22, bytes(0x0B, 0x01)));
		ft.answer(frame(0x22, value));
		assertTrue(device.readMacRegister((short) 0x0B01, out));
		assertArrayEquals(value, out);

		ft.answer(frame(0x23, bytes(0)));
		assertTrue(device.writeOemRegister((short) 0x00A0, 0x0000BEEF));
		assertWritten(frame(0x23, bytes(0x00, 0xA0, 0, 0, 0xBE, 0xEF)));
		ft.answer(frame(0x24, bytes(0xBE, 0xEF)));
		assertEquals("BEEF", device.readOemRegister((short) 0x00A0));
		ft.answer(frame(0x24, value));
		out = new byte[2];
		assertTrue(device.readOemRegister((short) 0x00A1, out));
		assertArrayEquals(bytes(0, 0), out);
		assertWritten(frame(0x24, bytes(0x00, 0xA1)));
	}

	@Test
	public void lockAndKillSucceedOnlyOnAZeroReply() {
		ft.answer(frame(0x3A, bytes(0)));
		assertTrue(device.lockTag(LockType.SECURED_ACCESSIBLE, LockBlock.USER_BANK, PASSWORD));
		assertWritten(frame(0x3A, concat(bytes(2, 4), SENT_PASSWORD)));
		ft.answer(frame(0x3A, bytes(0x01)));
		assertFalse(device.lockTag(LockType.ACCESSIBLE, LockBlock.EPC_BANK, PASSWORD));

		ft.answer(frame(0x3B, bytes(0)));
		assertTrue(device.killTag(PASSWORD));
		assertWritten(frame(0x3B, PASSWORD));
		ft.answer(frame(0x3B, bytes(0x83)));
		assertFalse(device.killTag(PASSWORD));
	}

	@Test
	public void noReplyGivesNullOrFalse() {
		assertNull(device.readMacRegister((short) 1));
		assertFalse(device.killTag(PASSWORD));
	}
}
