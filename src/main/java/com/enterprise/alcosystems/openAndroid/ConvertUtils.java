package com.enterprise.alcosystems.openAndroid;

/**
 * Helper class for converting data between different types.
 */
public class ConvertUtils
{
	/**
	 * Uppercase digits, indexed by nibble value 0 to 15.
	 */
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Converts byte to HEX value.
	 *
	 * @param byteValue byte value
	 * @return String value of converted HEX value.
	 */
	public static String byteToHex(Byte byteValue)
	{
		char[] hexChars = new char[2];
		// Masking the sign-extended byte keeps 8 bits. For example, (byte)0xF3 gives "F3".
		hexChars[0] = hexArray[(byteValue & 0xF0) >>> 4];
		hexChars[1] = hexArray[byteValue & 0x0F];
		return new String(hexChars);
	}

	/**
	 * Converts ASCII to HEX value.
	 *
	 * @param asciiValue ASCII value.
	 * @return String value of converted HEX value.
	 */
	public static String asciiToHex(String asciiValue)
	{
		char[] chars = asciiValue.toCharArray();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++)
		{
			// Padded to a pair, with lowercase digits: '\n' gives "0a". A char above 0xFF still
			// gives more than two digits, which hexToAscii cannot split back.
			if (chars[i] < 0x10)
				hex.append('0');
			hex.append(Integer.toHexString(chars[i]));
		}
		return hex.toString();
	}

	public static String bytesToHex(byte[] bytes)
	{
		String msg = "";
		for (int j = 0; j < bytes.length; j++)
		{
			msg += byteToHex(bytes[j]);
		}
		return msg;
	}

	public static String hexToAscii(String hexString)
	{
		StringBuilder sb = new StringBuilder("");

		// Expects an even length. For example, "4142" gives "AB", while an odd length throws
		// StringIndexOutOfBoundsException.
		for (int x = 0; x < hexString.length(); x = x + 2)
		{
			String str = hexString.substring(x, x + 2);
			sb.append((char)Integer.parseInt(str, 16));
		}
		return sb.toString();
	}
}
