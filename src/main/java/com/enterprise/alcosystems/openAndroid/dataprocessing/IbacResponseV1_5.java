package com.enterprise.alcosystems.openAndroid.dataprocessing;

/**
 * Reply frames of the device, told apart by the two ASCII characters they start with. The payload
 * follows: four ASCII hex digits for a stored value, cell, pressure and temperature (three bytes
 * each) for a measuring frame.
 */
public enum IbacResponseV1_5 {

	RESPONSE_GET_FLOW("G0"),
	RESPONSE_GET_ALCOHOL("G1"),
	RESPONSE_MEASURING("M1"),
	RESPONSE_UNKNOWN("");

	private final String code;

	private IbacResponseV1_5(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	/**
	 * Any text that starts with no known code, null included, is RESPONSE_UNKNOWN.
	 */
	public static IbacResponseV1_5 getEnum(String response)
	{
		for (IbacResponseV1_5 value : values())
		{
			if (value != RESPONSE_UNKNOWN && response != null && response.startsWith(value.code))
			{
				return value;
			}
		}
		return RESPONSE_UNKNOWN;
	}
}
