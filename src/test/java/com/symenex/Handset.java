package com.symenex;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's side of a test (a Handler on its own thread that keeps every message) and the
 * handset's side (the FTDI stand-in opened as an app opens it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Handset {
	protected final Context context = RuntimeEnvironment.getApplication();
	protected final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
	protected HandlerThread thread;
	protected Handler handler;
	protected FT_Device ft;

	@Before
	public void startApp() {
		thread = new HandlerThread("app");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
	}

	@After
	public void stopApp() {
		if (ft != null) {
			ft.close();
		}
		thread.quit();
	}

	protected FT_Device open() {
		ft = D2xxManager.getInstance(context).openByIndex(context, 0);
		return ft;
	}

	/** The next message with this what within 4 s, or null; other messages are passed over. */
	protected Message message(int what) throws InterruptedException {
		long end = System.currentTimeMillis() + 4000;
		Message msg;
		while ((msg = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (msg.what == what) {
				return msg;
			}
		}
		return null;
	}

	static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) values[i];
		}
		return data;
	}

	static byte xor(byte[] data) {
		byte bcc = 0;
		for (byte b : data) {
			bcc ^= b;
		}
		return bcc;
	}

	static byte[] concat(byte[]... parts) {
		java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
		for (byte[] part : parts) {
			all.write(part, 0, part.length);
		}
		return all.toByteArray();
	}

	/** head, data, then the XOR of the data. */
	static byte[] frame(byte[] head, byte[] data) {
		return concat(head, data, new byte[] { xor(data) });
	}

	/** The main frame: 0x1b, command, sequence 0, length low, length high, data, bcc. */
	static byte[] frame(int command, byte[] data) {
		return frame(bytes(0x1b, command, 0, data.length % 256, data.length / 256), data);
	}

	/** Asserts that what was written to the handset holds these bytes in a row. */
	void assertWritten(byte[] expected) {
		assertTrue(indexOf(ft.output(), expected) >= 0);
	}

	static int indexOf(byte[] data, byte[] part) {
		outer: for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
