/*
 * Exercises Device as an app would. The constructor opens the handset, and the test then works on
 * the FT_Device it returns: ft.answer sets up replies before each blocking call, and ft.input
 * pushes unprompted frames. Results are checked three ways: by return values, by Handler messages
 * taken from the queue in Handset, and by searching the written bytes for the exact expected
 * frame. Commands without arguments appear as 0x1b, the code, 0, length 2, two zero data bytes and
 * a zero XOR, eight bytes in all.
 */
package com.symenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ftdi.j2xx.D2xxManager;
import com.symenex.Device.LockBlock;
import com.symenex.Device.LockType;
import com.symenex.pakage.UHFTag;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class DeviceTest extends Handset {
	static final byte[] EPC = bytes(0xE2, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xAA);
	static final byte[] TID = bytes(0xE2, 0x80, 0x11, 0x05, 0x20, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06);
	static final byte[] PASSWORD = bytes(0x11, 0x22, 0x33, 0x44);
	/**
	 * The PASSWORD bytes in reverse order, as read, write and lock commands send them; killTag
	 * sends PASSWORD unreversed.
	 */
	static final byte[] SENT_PASSWORD = bytes(0x44, 0x33, 0x22, 0x11);
	Device device;

	@Before
	public void connect() {
		device = new Device(D2xxManager.getInstance(context), context, handler);
		// ft is taken from the device, so stopApp in Handset closes the same handle that the
		// Device uses.
		ft = device.getDevice();
	}

	@Test
	public void connectStartsKeepAliveAndReader() throws Exception {
		assertTrue(device.getDeviceIsOpen());
		// Sequence byte 0x02, zero length and zero XOR.
		byte[] alive = bytes(0x1b, 0x33, 0x02, 0x00, 0x00, 0x00);
		// Waits up to 40 times 100 ms for the first keep-alive to be written.
		for (int i = 0; i < 40 && indexOf(ft.output(), alive) < 0; i++) {
			Thread.sleep(100);
		}
		assertWritten(alive);
		// Asking for the keep-alive again starts no second sender.
		device.sendAlive(true);
		device.sendAlive(true);
		Thread.sleep(300);
		byte[] out = ft.output();
		// Searches only the bytes after the first keep-alive, so another keep-alive written during
		// the 300 ms would show up as a second match.
		assertEquals(-1, indexOf(Arrays.copyOfRange(out, indexOf(out, alive) + 1, out.length), alive));

		ft.input(frame(0x40, new byte[0]));
		assertNotNull(message(Device.MSG_KEY_DOWN));
		// After stopRead the 0x41 frame must not reach the Handler. runRead then delivers it with
		// no new input, so the bytes wait in the device rather than being lost.
		device.stopRead();
		Thread.sleep(100);
		ft.input(frame(0x41, new byte[0]));
		assertNull(messages.poll(300, TimeUnit.MILLISECONDS));
		device.runRead();
		assertNotNull(message(Device.MSG_KEY_UP));
		// A stop straight after a restart holds.
		device.stopRead();
		device.runRead();
		device.stopRead();
		Thread.sleep(100);
		ft.input(frame(0x40, new byte[0]));
		assertNull(messages.poll(300, TimeUnit.MILLISECONDS));

		// Closing the handle must turn getDeviceIsOpen false.
		ft.close();
		assertFalse(device.getDeviceIsOpen());
	}

	@Test
	public void getVersionReturnsTheReplyText() {
		ft.answer(frame(0x01, "V2.10".getBytes()));
		assertEquals("V2.10", device.getVersion());
		// The version request carries no argument, so it goes out in the eight-byte empty form.
		assertWritten(bytes(0x1b, 0x01, 0, 2, 0, 0, 0, 0));
	}

	@Test
	public void inventoryQueuesTagsWithAndWithoutTid() throws Exception {
		device.uhfInventory();
		assertWritten(bytes(0x1b, 0x2A, 0, 2, 0, 0, 0, 0));
		// PC 0x3000 then the 12-byte EPC; the second frame adds the 12-byte TID after the EPC.
		ft.input(frame(0x55, concat(bytes(0x30, 0x00), EPC)));
		device.setInventoryWithTID();
		assertWritten(bytes(0x1b, 0x2E, 0, 2, 0, 0, 0, 0));
		ft.input(frame(0x55, concat(bytes(0x30, 0x00), EPC, TID)));
		for (int i = 0; i < 20 && device.getSize() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, device.getSize());

		UHFTag tag = device.getItem();
		// getEpc(true) keeps the two PC bytes in front, while getEpcHexWithoutPc drops them.
		assertEquals("3000E200112233445566778899AA", tag.getEpc(true));
		assertEquals("E200112233445566778899AA", tag.getEpcHexWithoutPc());
		assertEquals(0, tag.getTidSize());
		tag = device.getItem();
		assertEquals("E200112233445566778899AA", tag.getEpcHexWithoutPc());
		assertEquals("E28011052000010203040506", tag.getTid(true));
		// Once both tags are taken, the queue gives null.
		assertNull(device.getItem());
	}

	@Test
	public void setUhfPowerIsTrueWhenTheReplyComes() {
		ft.answer(frame(0x25, bytes(0)));
		assertTrue(device.setUhfPower(300, 200, 10));
		// 300, 200 and 10 go out high byte first after a 0x01: 0x012C, 0x00C8, 0x000A.
		assertWritten(frame(0x25, bytes(0x01, 0x2C, 0x00, 0xC8, 0x00, 0x0A)));
	}

	@Test
	public void barcodeComesAsMessageAndAsReturnValue() throws Exception {
		ft.answer(frame(0x82, "6901234567892".getBytes()));
		device.scanBarcode();
		assertWritten(bytes(0x1b, 0x8A, 0, 2, 0, 0, 0, 0));
		// scanBarcode reports by message; scanBarcode2 returns the text of the next reply.
		assertEquals("6901234567892", message(Device.MSG_DATA_BARCODE).obj);

		ft.answer(frame(0x82, "ABC-123".getBytes()));
		assertEquals("ABC-123", device.scanBarcode2());
	}

	@Test
	public void batteryAndKeysBecomeMessages() throws Exception {
		// 0x0640 = 1600 is about 18 %.
		ft.input(frame(0x42, bytes(0x06, 0x40)));
		// Readings 1600, 2000 and 1280 must map to 17, 100 and 0; any change to the scaling has to
		// keep these three points.
		assertEquals(17, message(Device.MSG_DATA_BATTERY).obj);
		ft.input(frame(0x42, bytes(0x07, 0xD0)));
		assertEquals(100, message(Device.MSG_DATA_BATTERY).obj);
		ft.input(frame(0x42, bytes(0x05, 0x00)));
		assertEquals(0, message(Device.MSG_DATA_BATTERY).obj);

		ft.input(frame(0x40, new byte[0]));
		assertNotNull(message(Device.MSG_KEY_DOWN));
		ft.input(frame(0x41, new byte[0]));
		assertNotNull(message(Device.MSG_KEY_UP));
	}

	@Test
	public void updateCommandWritesTheFrameAndTheReplyAsksForTheNext() throws Exception {
		device.updateCommand((byte) 7, bytes(0x10, 0x20, 0x31), 3);
		// Unlike frame(), the third byte carries the given sequence 7. The length 3 goes low byte
		// first, and the bcc is 0x10 ^ 0x20 ^ 0x31 = 0x01.
		assertWritten(bytes(0x1b, 0x43, 0x07, 0x03, 0x00, 0x10, 0x20, 0x31, 0x01));
		// A 0x43 reply holding one zero byte yields MSG_NEXT_BIN.
		ft.input(frame(0x43, bytes(0)));
		assertNotNull(message(Device.MSG_NEXT_BIN));
	}

	@Test
	public void frameWithWrongBccIsDropped() throws Exception {
		byte[] bad = frame(0x40, bytes(0x01));
		// Flipping bits in the last byte breaks only the XOR. The parser must drop this frame and
		// still find the good 0x41 frame right after it, so exactly one KEY_UP arrives and nothing
		// follows.
		bad[bad.length - 1] ^= 0x55;
		ft.input(concat(bad, frame(0x41, bytes(0x01))));
		Thread.sleep(300);
		assertEquals(Device.MSG_KEY_UP, messages.poll(1, TimeUnit.SECONDS).what);
		assertNull(messages.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void tagMemoryIsReadWrittenAndSelected() {
		ft.answer(frame(0x26, bytes(0x12, 0x34, 0xAB, 0xCD)));
		assertEquals("1234ABCD", device.readUhfTag(3, 0, 2, PASSWORD, true));
		// Bank 3, start 0 and count 2, then the reversed password; the four reply bytes come back
		// as upper-case hex.
		assertWritten(frame(0x26, concat(bytes(3, 0, 2), SENT_PASSWORD)));

		byte[] out = new byte[4];
		ft.answer(frame(0x26, bytes(0x12, 0x34, 0xAB, 0xCD)));
		assertTrue(device.readUhfTag(1, 2, 2, PASSWORD, out));
		assertArrayEquals(bytes(0x12, 0x34, 0xAB, 0xCD), out);
		// A result shorter than count * 2 bytes fails before anything is sent.
		assertFalse(device.readUhfTag(1, 2, 3, PASSWORD, out));
		// Count 3 asks for 6 bytes in a 4-byte buffer. The header that would go out, with length 7
		// for three arguments plus four password bytes, must not appear.
		assertEquals(-1, indexOf(ft.output(), bytes(0x1b, 0x26, 0, 7, 0, 1, 2, 3)));

		ft.answer(frame(0x27, bytes(0)));
		assertTrue(device.writeUhfTag(3, 4, 1, PASSWORD, bytes(0xBE, 0xEF)));
		assertWritten(frame(0x27, concat(bytes(3, 4, 1), SENT_PASSWORD, bytes(0xBE, 0xEF))));

		device.setSelect(1, 32, 96, EPC);
		// Worked bytes: 1, then 32 and 96 each as two bytes low first (32, 0 and 96, 0), then the
		// EPC.
		assertWritten(frame(0x60, concat(bytes(1, 32, 0, 96, 0), EPC)));
		device.exitSelect();
		assertWritten(bytes(0x1b, 0x61, 0, 2, 0, 0, 0, 0));
	}

	@Test
	public void macAndOemRegistersAreWrittenAndRead() {
		byte[] value = bytes(0x00, 0x00, 0x12, 0x0F);
		byte[] out = new byte[4];
		ft.answer(frame(0x21, bytes(0)));
		assertTrue(device.writeMacRegister((short) 0x0B01, 0x81020304));
		// Register 0x0B01 and value 0x81020304 both go out high byte first.
		assertWritten(frame(0x21, bytes(0x0B, 0x01, 0x81, 2, 3, 4)));
		ft.answer(frame(0x22, value));
		// The reply bytes 00 00 12 0F come back as the text "0000120F"; the array form copies the
		// same four bytes.
		assertEquals("0000120F", device.readMacRegister((short) 0x0B01));
		assertWritten(frame(0x22, bytes(0x0B, 0x01)));
		ft.answer(frame(0x22, value));
		assertTrue(device.readMacRegister((short) 0x0B01, out));
		assertArrayEquals(value, out);

		ft.answer(frame(0x23, bytes(0)));
		assertTrue(device.writeOemRegister((short) 0x00A0, 0x8000BEEF));
		assertWritten(frame(0x23, bytes(0x00, 0xA0, 0x80, 0, 0xBE, 0xEF)));
		ft.answer(frame(0x24, bytes(0xBE, 0xEF)));
		// A two-byte reply gives four hex digits.
		assertEquals("BEEF", device.readOemRegister((short) 0x00A0));
		ft.answer(frame(0x24, value));
		out = new byte[2];
		assertTrue(device.readOemRegister((short) 0x00A1, out));
		// Here a four-byte reply into a two-byte out returns true and leaves out as zeros.
		assertArrayEquals(bytes(0, 0), out);
		assertWritten(frame(0x24, bytes(0x00, 0xA1)));
	}

	@Test
	public void lockAndKillSucceedOnlyOnAZeroReply() {
		ft.answer(frame(0x3A, bytes(0)));
		assertTrue(device.lockTag(LockType.SECURED_ACCESSIBLE, LockBlock.USER_BANK, PASSWORD));
		// SECURED_ACCESSIBLE and USER_BANK go out as 2 and 4, then the reversed password.
		assertWritten(frame(0x3A, concat(bytes(2, 4), SENT_PASSWORD)));
		ft.answer(frame(0x3A, bytes(0x01)));
		// A reply byte of 0x01 makes lockTag false, as 0x83 does for killTag below.
		assertFalse(device.lockTag(LockType.ACCESSIBLE, LockBlock.EPC_BANK, PASSWORD));

		ft.answer(frame(0x3B, bytes(0)));
		assertTrue(device.killTag(PASSWORD));
		assertWritten(frame(0x3B, PASSWORD));
		ft.answer(frame(0x3B, bytes(0x83)));
		assertFalse(device.killTag(PASSWORD));
	}

	@Test
	public void noReplyGivesNullOrFalse() {
		// No reply is set up, so the register read returns null and killTag returns false.
		assertNull(device.readMacRegister((short) 1));
		assertFalse(device.killTag(PASSWORD));
	}
}
