/*
 * Stand-in for FTDI's D2xx USB driver manager (not served by any registry here): one handset is
 * attached, and every open gives a new in-memory FT_Device.
 */
package com.ftdi.j2xx;

import android.content.Context;

public class D2xxManager {
	private static D2xxManager instance;

	public static synchronized D2xxManager getInstance(Context context) {
		if (instance == null) {
			instance = new D2xxManager();
		}
		return instance;
	}

	public int createDeviceInfoList(Context context) {
		return 1;
	}

	public FT_Device openByIndex(Context context, int index) {
		return index < createDeviceInfoList(context) ? new FT_Device() : null;
	}
}
