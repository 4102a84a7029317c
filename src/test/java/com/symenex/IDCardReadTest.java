/*
 * Drives IDCardRead through the handset. Frames that start with the five-byte HEAD are fed with
 * ft.input. The tests check the MSG_IDCARD_RET, MSG_IDCARD_MSG and MSG_IDCARD_BMP messages, and
 * the BMP file whose path the last one carries. The second test makes the photo folder impossible
 * to create and checks that reading carries on.
 */
package com.symenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Message;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class IDCardReadTest extends Handset {
	static final byte[] HEAD = bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69);
	/**
	 * Padded to 15 characters so its UTF-16LE form fills the 30-byte field exactly; the address is
	 * padded to 18 for its 36 bytes.
	 */
	static final String NAME = String.format("%-15s", "张三");
	static final String NUMBER = "11010519900101123X";
	static final String NEW_ADDRESS = String.format("%-18s", "北京市海淀区");
	static final byte[] PHOTO = HFTest.counting(1024);

	/** A full card read: 256 text bytes from 7, the 1024 photo bytes from 263. */
	static byte[] fullRead() {
		// Field layout inside the 1288 bytes declared by 0x05 0x08: name at 7..36, number at
		// 129..164, address at 227..262 and photo at 263..1286.
		byte[] full = new byte[1288];
		full[2] = (byte) 0x90;
		full[3] = 1;
		full[5] = 4;
		System.arraycopy(NAME.getBytes(StandardCharsets.UTF_16LE), 0, full, 7, 30);
		System.arraycopy(NUMBER.getBytes(StandardCharsets.UTF_16LE), 0, full, 129, 36);
		System.arraycopy(NEW_ADDRESS.getBytes(StandardCharsets.UTF_16LE), 0, full, 227, 36);
		System.arraycopy(PHOTO, 0, full, 263, 1024);
		return concat(HEAD, bytes(0x05, 0x08), full);
	}

	@Test
	public void framesGiveMessagesAndAFullReadGivesTextAndPhoto() throws Exception {
		IDCardRead idCard = new IDCardRead(open(), handler);
		idCard.on();
		assertWritten(bytes(0x1b, 0x3A, 0, 2, 0, 0, 0, 0));
		idCard.idCardFind();
		// The inner command ends with 0x22, the XOR of 0x00, 0x03, 0x20 and 0x01; frame() then
		// adds the outer XOR.
		assertWritten(frame(bytes(0x1b, 0x3C, 0, 10, 0), bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22)));

		idCard.runRead();
		// Length 0x0004, then four bytes; the test expects 0x9F in arg1 and the length 4 in arg2.
		ft.input(concat(HEAD, bytes(0x00, 0x04, 0x00, 0x00, 0x9F, 0x55)));
		Message msg = message(Device.MSG_IDCARD_RET);
		assertEquals(0x9F, msg.arg1);
		assertEquals(4, msg.arg2);

		ft.input(fullRead());
		assertEquals(1288, message(Device.MSG_IDCARD_RET).arg2);
		IDCardRead.IDCardInfos infos = (IDCardRead.IDCardInfos) message(Device.MSG_IDCARD_MSG).obj;
		assertEquals(NAME, infos.getName());
		assertEquals(NUMBER, infos.getNo());
		assertEquals(NEW_ADDRESS, infos.getNewAddress());
		byte[] bmp = Files.readAllBytes(Paths.get((String) message(Device.MSG_IDCARD_BMP).obj));
		// 2102 = 1078 + 1024, because ImgDecode writes the photo bytes after its header and
		// palette.
		assertEquals(2102, bmp.length);
		assertArrayEquals(PHOTO, Arrays.copyOfRange(bmp, 1078, 2102));

		// A stop straight after a restart holds.
		idCard.stopRead();
		idCard.runRead();
		idCard.stopRead();
		Thread.sleep(100);
		// Any message within 300 ms would mean the reader still runs after the last stopRead.
		ft.input(concat(HEAD, bytes(0x00, 0x01, 0x00)));
		assertNull(messages.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aPhotoThatCannotBeSavedLeavesTheNextFrameReadable() throws Exception {
		// The photo's folder can't be made: its name is a link into a plain file.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File plain = new File(pictures, "plain");
		assertTrue(plain.createNewFile());
		Files.createSymbolicLink(new File(pictures, "CMC168MIDCARD").toPath(), new File(plain, "photos").toPath());
		IDCardRead idCard = new IDCardRead(open(), handler);
		idCard.runRead();
		ft.input(fullRead());
		// The text message still comes although the photo cannot be written, and the next status
		// frame is parsed with its length 4.
		assertNotNull(message(Device.MSG_IDCARD_MSG));
		ft.input(concat(HEAD, bytes(0x00, 0x04, 0x00, 0x00, 0x9F, 0x55)));
		assertEquals(4, message(Device.MSG_IDCARD_RET).arg2);
		idCard.stopRead();
	}
}
