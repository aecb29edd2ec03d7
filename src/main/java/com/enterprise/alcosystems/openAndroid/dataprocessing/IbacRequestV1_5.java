/*
 * Device command requests, each holding a fixed text code; the data processor calls getCode(),
 * turns the result into bytes and sends them through writeCharacteristic.
 */
package com.enterprise.alcosystems.openAndroid.dataprocessing;

public enum IbacRequestV1_5 {

	REQUEST_ECHO("#E"),
	REQUEST_CANCEL("#C"),
	REQUEST_START("#M14"),
	REQUEST_STOP("#m"),
	REQUEST_RESTART_DEVICE("#Q"),
	REQUST_ALTERNATIVE_SHUTDOWN("#O"),
	REQUEST_VERSION("#V"),
	REQUEST_LED_OFF("#B000"),
	REQUEST_LED_RED("#B100"),
	REQUEST_LED_AMBER("#B110"),
	REQUEST_LED_GREEN("#B010"),
	REQUEST_LED_BLUE("#B001"),
	REQUEST_LED_PINK("#B101"),
	REQUEST_CALIBRATION("$comp 1"),
	REQUEST_GET_VALUE_FLOW("#G0"),
	REQUEST_GET_VALUE_ALCOHOL("#G1");

	/**
	 * Set once by the constructor; each constant keeps its code unchanged.
	 */
	private final String code;

	private IbacRequestV1_5(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
