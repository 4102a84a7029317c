/*
 * Drives Fingerprint through the handset. Each module reply is a 0x32 frame built by ack and set
 * up before the call that waits for it. The tests check the status or result objects that come
 * back and the exact packets written. A reply whose outer XOR is wrong is refused with -1, and the
 * reply after it is still read.
 */
package com.symenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.symenex.pakage.MatchResult;
import com.symenex.pakage.SearchResult;
import com.symenex.pakage.TempleteResult;

import org.junit.Before;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class FingerprintTest extends Handset {
	Fingerprint fingerprint;

	@Before
	public void start() {
		fingerprint = new Fingerprint(open(), handler);
	}

	/** The module's reply in a 0x32 frame: 0x07, two length bytes, the status, then data. */
	static byte[] ack(int status, byte[] data) {
		// The third byte is data.length + 3, so an empty ack declares 3.
		return frame(0x32, concat(bytes(0x07, 0x00, data.length + 3, status), data));
	}

	static byte[] ack(int status, int... data) {
		return ack(status, bytes(data));
	}

	@Test
	public void enrolPathStoresATemplate() {
		fingerprint.on();
		assertWritten(bytes(0x1b, 0x30, 0, 2, 0, 0, 0, 0));
		ft.answer(ack(0));
		assertEquals(0, fingerprint.getImg());
		// The last two bytes are the sum 0x01 + 0x00 + 0x03 + 0x01 = 0x0005.
		assertWritten(frame(0x32, bytes(0xEF, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0x01, 0x00, 0x03, 0x01, 0x00, 0x05)));
		ft.answer(ack(0));
		assertEquals(0, fingerprint.genChar(1));
		ft.answer(ack(0));
		assertEquals(0, fingerprint.regModel());
		ft.answer(ack(0));
		assertEquals(0, fingerprint.store(1, 300));
		// Buffer 1 and page 300 as 0x01 0x2C; the sum 1+0+6+6+1+1+44 = 59 gives the trailing 0x00
		// 0x3B.
		assertWritten(frame(0x32,
				bytes(0xEF, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0x01, 0x00, 0x06, 0x06, 0x01, 0x01, 0x2C, 0x00, 0x3B)));
	}

	@Test
	public void matchSearchAndTemplateCountGiveTheirValues() {
		// Data 0x0064 reads as score 100. For search, 0x012C is page 300 and 0x0050 is score 80.
		ft.answer(ack(0, 0x00, 0x64));
		MatchResult match = fingerprint.match();
		assertEquals(0, match.getResult());
		assertEquals(100, match.getMacthScore());
		ft.answer(ack(0, 0x01, 0x2C, 0x00, 0x50));
		SearchResult search = fingerprint.search(1, 0, 1000);
		assertEquals(0, search.getResult());
		assertEquals(300, search.getPageId());
		assertEquals(80, search.getMatchScore());
		ft.answer(ack(0, 0x00, 0x03));
		TempleteResult count = fingerprint.templeteNum();
		assertEquals(0, count.getResult());
		assertEquals(3, count.getTempleteNum());
	}

	@Test
	public void nonZeroStatusComesBackAsItIs() {
		ft.answer(ack(0x02));
		assertEquals(2, fingerprint.getImg());
		ft.answer(ack(0x09, 0x01, 0x2C, 0x00, 0x50));
		SearchResult search = fingerprint.search(1, 0, 1000);
		// With status 9 the data bytes are not applied, so the page id stays 0.
		assertEquals(9, search.getResult());
		assertEquals(0, search.getPageId());
	}

	@Test
	public void aCorruptedReplyIsRefusedAndTheNextIsRead() {
		byte[] corrupted = ack(0);
		corrupted[corrupted.length - 1] ^= 0x01;
		ft.answer(corrupted);
		assertEquals(-1, fingerprint.getImg());
		ft.answer(ack(0));
		assertEquals(0, fingerprint.getImg());
	}

	@Test
	public void settingsAndNotepadAreReadAndWritten() {
		byte[] para = HFTest.counting(16);
		byte[] read = new byte[16];
		ft.answer(ack(0, para));
		assertEquals(0, fingerprint.readSysPara(read));
		assertArrayEquals(para, read);

		byte[] note = HFTest.counting(32);
		ft.answer(ack(0));
		assertEquals(0, fingerprint.writeNotepad(2, note));
		// The output holds 0x1b and page 2 immediately before the 32 note bytes.
		assertWritten(concat(bytes(0x1b, 2), note));
		ft.answer(ack(0, note));
		read = new byte[32];
		assertEquals(0, fingerprint.readNotepad(2, read));
		assertArrayEquals(note, read);
		ft.answer(ack(0, note));
		read = new byte[32];
		assertEquals(0, fingerprint.readFpFlash(3, read));
		assertArrayEquals(note, read);
	}

	@Test
	public void createImgWritesTheBmpAndSendsItsPath() throws Exception {
		byte[] pixels = HFTest.counting(128);
		// 0x83 = 131 declares the 128 pixel bytes plus 3.
		ft.answer(frame(0x32, concat(bytes(0x08, 0x00, 0x83), pixels)));
		assertEquals(0, fingerprint.createImg());
		String path = (String) message(Device.MSG_FINGER_BMP).obj;
		byte[] bmp = Files.readAllBytes(Paths.get(path));
		// Consecutive pixel bytes land two bytes apart, starting at offset 1078, which is 54 + 256
		// * 4 as in ImgDecode.
		assertEquals(93238, bmp.length);
		assertEquals('B', bmp[0]);
		assertEquals(pixels[0], bmp[1078]);
		assertEquals(pixels[1], bmp[1080]);
	}
}
