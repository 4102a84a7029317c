package com.symenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ftdi.j2xx.D2xxManager;
import com.symenex.pakage.UHFTag;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class DeviceTest extends Handset {
	static final byte[] EPC = bytes(0xE2, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xAA);
	static final byte[] TID = bytes(0xE2, 0x80, 0x11, 0x05, 0x20, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06);
	Device device;

	@Before
	public void connect() {
		device = new Device(D2xxManager.getInstance(context), context, handler);
		ft = device.getDevice();
	}

	@Test
	public void connectStartsKeepAliveAndReader() throws Exception {
		assertTrue(device.getDeviceIsOpen());
		byte[] alive = bytes(0x1b, 0x33, 0x02, 0x00, 0x00, 0x00);
		for (int i = 0; i < 40 && indexOf(ft.output(), alive) < 0; i++) {
			Thread.sleep(100);
		}
		assertWritten(alive);

		ft.input(frame(0x40, new byte[0]));
		assertNotNull(message(Device.MSG_KEY_DOWN));
		device.stopRead();
		Thread.sleep(100);
		ft.input(frame(0x41, new byte[0]));
		assertNull(messages.poll(300, TimeUnit.MILLISECONDS));
		device.runRead();
		assertNotNull(message(Device.MSG_KEY_UP));

		ft.close();
		assertFalse(device.getDeviceIsOpen());
	}

	@Test
	public void getVersionReturnsTheReplyText() {
		ft.answer(frame(0x01, "V2.10".getBytes()));
		assertEquals("V2.10", device.getVersion());
		assertWritten(bytes(0x1b, 0x01, 0, 2, 0, 0, 0, 0));
	}

	@Test
	public void inventoryQueuesTagsWithAndWithoutTid() throws Exception {
		device.uhfInventory();
		assertWritten(bytes(0x1b, 0x2A, 0, 2, 0, 0, 0, 0));
		ft.input(frame(0x55, concat(bytes(0x30, 0x00), EPC)));
		device.setInventoryWithTID();
		assertWritten(bytes(0x1b, 0x2E, 0, 2, 0, 0, 0, 0));
		ft.input(frame(0x55, concat(bytes(0x30, 0x00), EPC, TID)));
		for (int i = 0; i < 20 && device.getSize() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, device.getSize());

		UHFTag tag = device.getItem();
		assertEquals("3000E200112233445566778899AA", tag.getEpc(true));
		assertEquals("E200112233445566778899AA", tag.getEpcHexWithoutPc());
		assertEquals(0, tag.getTidSize());
		tag = device.getItem();
		assertEquals("E200112233445566778899AA", tag.getEpcHexWithoutPc());
		assertEquals("E28011052000010203040506", tag.getTid(true));
		assertNull(device.getItem());
	}

	@Test
	public void setUhfPowerIsTrueWhenTheReplyComes() {
		ft.answer(frame(0x25, bytes(0)));
		assertTrue(device.setUhfPower(300, 200, 10));
		assertWritten(frame(0x25, bytes(0x01, 0x2C, 0x00, 0xC8, 0x00, 0x0A)));
	}

	@Test
	public void barcodeComesAsMessageAndAsReturnValue() throws Exception {
		ft.answer(frame(0x82, "6901234567892".getBytes()));
		device.scanBarcode();
		assertWritten(bytes(0x1b, 0x8A, 0, 2, 0, 0, 0, 0));
		assertEquals("6901234567892", message(Device.MSG_DATA_BARCODE).obj);

		ft.answer(frame(0x82, "ABC-123".getBytes()));
		assertEquals("ABC-123", device.scanBarcode2());
	}

	@Test
	public void batteryAndKeysBecomeMessages() throws Exception {
		// 0x0640 = 1600 is about 18 %.
		ft.input(frame(0x42, bytes(0x06, 0x40)));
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
		assertWritten(bytes(0x1b, 0x43, 0x07, 0x03, 0x00, 0x10, 0x20, 0x31, 0x01));
		ft.input(frame(0x43, bytes(0)));
		assertNotNull(message(Device.MSG_NEXT_BIN));
	}

	@Test
	public void frameWithWrongBccIsDropped() throws Exception {
		byte[] bad = frame(0x40, bytes(0x01));
		bad[bad.length - 1] ^= 0x55;
		ft.input(concat(bad, frame(0x41, bytes(0x01))));
		Thread.sleep(300);
		assertEquals(Device.MSG_KEY_UP, messages.poll(1, TimeUnit.SECONDS).what);
		assertNull(messages.poll(200, TimeUnit.MILLISECONDS));
	}
}
