/*
 * Process-wide static values for calibration, versions, phone number, cookie and flags, read and
 * written directly by other classes without locking; unset values start as null, -1 or false.
 */
package com.enterprise.alcosystems;

import java.util.Calendar;

public class Session {
	public static Calendar CALIBRATION_DATE = null;
	public static int CALIBRATION_COUNT = -1;
	public static String MOBILE_OS = null;
	public static String IBAC_VERSION = null;
	public static String REQUEST_DATE = null;
	public static String PHONE_NUMBER = null;
    public static String HTTPS_COOKIE = null;

	public static boolean IS_CAP2_MESSAGE_AVAILABLE = false;

	public static boolean isFullyExit = false;
    public static boolean isKeepRunning = false;

    public static boolean isFacingCamera = false;
    public static boolean IS_SHOW_BLUETOOTH_MESSAGE_LOGS = false;
}
