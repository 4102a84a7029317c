package com.symenex;

import android.content.Context;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/**
 * Opens the first FTDI device attached, if there is one.
 */
public class DeviceUtils {
	private FT_Device ftDevice;

	public DeviceUtils(Context context, D2xxManager ftManager) {
		if (ftManager.createDeviceInfoList(context) > 0) {
			ftDevice = ftManager.openByIndex(context, 0);
		}
	}

	/**
	 * @return the device, or null when none was opened
	 */
	public FT_Device getFtDevice() {
		return ftDevice;
	}

	public boolean getFtDeviceIsOpen() {
		return ftDevice != null && ftDevice.isOpen();
	}
}
