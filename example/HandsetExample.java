import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.symenex.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example, run by mvn -q -Pexample test under Robolectric: the app's part (a Handler and
 * Device) and the handset's part, played through the FTDI stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HandsetExample {

	@Test
	public void run() throws Exception {
		// The app: a Handler on its own thread that prints each message, and the Device.
		Context context = RuntimeEnvironment.getApplication();
		HandlerThread thread = new HandlerThread("app");
		thread.start();
		Handler handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("message " + msg.what + ": " + msg.obj);
			}
		};
		Device device = new Device(D2xxManager.getInstance(context), context, handler);
		FT_Device handset = device.getDevice();

		// The handset answers the version request.
		handset.answer(frame(0x01, "V2.10".getBytes()));
		System.out.println("version: " + device.getVersion());

		// An inventory that brings two tags: PC 0x3000, then a 12-byte EPC each.
		device.uhfPowerOn();
		device.uhfInventory();
		handset.input(frame(0x55, new byte[] { 0x30, 0, (byte) 0xE2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01 }));
		handset.input(frame(0x55, new byte[] { 0x30, 0, (byte) 0xE2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x02 }));
		Thread.sleep(300);
		while (device.getSize() > 0) {
			System.out.println("EPC: " + device.getItem().getEpcHexWithoutPc());
		}
		device.uhfStopInventory();

		// A barcode scan: the text comes as message Device.MSG_DATA_BARCODE (100).
		handset.answer(frame(0x82, "6901234567892".getBytes()));
		device.scanBarcode();
		Thread.sleep(300);

		handset.close();
		thread.quitSafely();
	}

	/** 0x1b, command, sequence 0, length low, length high, data, the XOR of the data. */
	static byte[] frame(int command, byte[] data) {
		byte[] frame = new byte[data.length + 6];
		frame[0] = 0x1b;
		frame[1] = (byte) command;
		frame[3] = (byte) (data.length % 256);
		frame[4] = (byte) (data.length / 256);
		System.arraycopy(data, 0, frame, 5, data.length);
		for (byte b : data) {
			frame[frame.length - 1] ^= b;
		}
		return frame;
	}
}
