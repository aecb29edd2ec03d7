package com.enterprise.alcosystems.model;

/**
 * Fields every request to the backend carries: the device, the result, when it was taken and the
 * versions of the app, the breathalyzer and the phone.
 */
public class ContainerRequest {
	protected String textBluetoothAddress;	// MAC address of the breathalyzer
	protected float fAlcoholResult;			// raw breath value
	protected String textUTCTimestamp;		// yyyy-MM-dd HH:mm:ss in UTC
	protected String textAppVersion;
	protected String textIBACVersion;
	protected String textMobileVersion;

	public void setTextBluetoothAddress(String txt) {
		textBluetoothAddress = txt;
	}

	public String getTextBluetoothAddress() {
		return textBluetoothAddress;
	}

	public void setFloatAlcoholResult(float result) {
		fAlcoholResult = result;
	}

	public float getFloatAlcoholResult() {
		return fAlcoholResult;
	}

	public void setTextUTCTimestamp(String txt) {
		textUTCTimestamp = txt;
	}

	public String getTextUTCTimestamp() {
		return textUTCTimestamp;
	}

	public void setTextAppVersion(String txt) {
		textAppVersion = txt;
	}

	public String getTextAppVersion() {
		return textAppVersion;
	}

	public void setTextIBACVersion(String txt) {
		textIBACVersion = txt;
	}

	public String getTextIBACVersion() {
		return textIBACVersion;
	}

	public void setTextMobileVersion(String txt) {
		textMobileVersion = txt;
	}

	public String getTextMobileVersion() {
		return textMobileVersion;
	}
}
