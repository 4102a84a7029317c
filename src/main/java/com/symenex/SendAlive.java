package com.symenex;

import android.util.Log;

import com.ftdi.j2xx.FT_Device;

public class SendAlive {

	private String tag = "Handset Debug:";
	
	public SendAlive(FT_Device ft_device) {
		this.ft_device = ft_device;
	}
	
	private FT_Device ft_device;
	private volatile boolean bSendAlive;
	private SendAliveThread sendThread;

	/**
	 * The first call starts the thread when a device is set, whatever send is, and so does a call
	 * after it has ended. It runs until the device closes, sending the 6-byte frame every 3 s while
	 * the flag is true.
	 */
	public void setSendAlive(boolean send) {

		if (ft_device != null && (sendThread == null || !sendThread.isAlive())) {
			sendThread = new SendAliveThread();
			sendThread.start();
		}

		bSendAlive = send;
	}

	class SendAliveThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (ft_device.isOpen()) {
				if (bSendAlive)
					sendAlive();

				try {
					Thread.sleep(3000);
				} catch (Exception e) {
					Log.d(tag, e.getMessage());
				}
			}
		}
	}

	private void sendAlive() {
		byte writeBuffer[] = new byte[] { 0x1b, 0x33, 0x02, 0x00, 0x00, 0x00 };
		ft_device.write(writeBuffer, 6);
	}

}
