package com.enterprise.alcosystems.openAndroid.model;

import android.bluetooth.BluetoothDevice;

/**
 * The breathalyzer a BLE test runs on, as handed to IBACDataListener.
 */
public class IBACDevice {

	private final BluetoothDevice mDevice;

	public IBACDevice(BluetoothDevice device) {
		mDevice = device;
	}

	public String getDeviceAddress() {
		return mDevice.getAddress();
	}
}
