package com.symenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class IDCardReadTest extends Handset {
	static final byte[] HEAD = bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69);

	@Test
	public void framesGiveMessagesAndAFullReadGivesTextAndPhoto() throws Exception {
		IDCardRead idCard = new IDCardRead(open(), handler);
		idCard.on();
		assertWritten(bytes(0x1b, 0x3A, 0, 2, 0, 0, 0, 0));
		idCard.idCardFind();
		assertWritten(frame(bytes(0x1b, 0x3C, 0, 10, 0), bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22)));

		idCard.runRead();
		ft.input(concat(HEAD, bytes(0x00, 0x04, 0x00, 0x00, 0x9F, 0x55)));
		Message msg = message(Device.MSG_IDCARD_RET);
		assertEquals(0x9F, msg.arg1);
		assertEquals(4, msg.arg2);

		String name = String.format("%-15s", "张三");
		String number = "11010519900101123X";
		byte[] photo = HFTest.counting(1024);
		byte[] full = new byte[1288];
		full[2] = (byte) 0x90;
		full[3] = 1;
		full[5] = 4;
		System.arraycopy(name.getBytes(StandardCharsets.UTF_16LE), 0, full, 7, 30);
		System.arraycopy(number.getBytes(StandardCharsets.UTF_16LE), 0, full, 129, 36);
		System.arraycopy(photo, 0, full, 263, 1024);
		ft.input(concat(HEAD, bytes(0x05, 0x08), full));

		assertEquals(1288, message(Device.MSG_IDCARD_RET).arg2);
		IDCardRead.IDCardInfos infos = (IDCardRead.IDCardInfos) message(Device.MSG_IDCARD_MSG).obj;
		assertEquals(name, infos.getName());
		assertEquals(number, infos.getNo());
		byte[] bmp = Files.readAllBytes(Paths.get((String) message(Device.MSG_IDCARD_BMP).obj));
		assertEquals(2102, bmp.length);
		assertArrayEquals(photo, Arrays.copyOfRange(bmp, 1078, 2102));
		idCard.stopRead();
	}
}
