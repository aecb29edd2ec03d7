/*
 * Collects one breath test as strings (device MAC address, phone number, password, coordinates,
 * accuracy, image path, UTC time stamp and error log) plus the reading wrapped in an
 * AlcoholicValue. Most setters log what they receive; setPassword logs only that it was called.
 * The value getters format the reading for display or sending, and they need setSampleValue to
 * have been called first.
 */
package com.enterprise.alcosystems;

import android.util.Log;

import com.enterprise.alcosystems.utility.AlcoholicValue;
import com.enterprise.alcosystems.utility.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BlowSample {

    private String macAddress = "";
    private String telephoneNumber = "";
    /**
     * Coordinates are kept as text and read "0" until a location is set.
     */
    private String locationCoordinatesLong = "0";  // in degrees -180 to +180
    private String locationCoordinatesLat = "0";   // in degrees -90 to +90
    private String locationAccuracy = "0";
    private String imagePath = null;
    private String timeStamp = "";
    private String password = "";

    private AlcoholicValue mAlcoholicValue;

    String TAG = "IBAC BlowSample";
    public static final String UTC_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    private String mErrorLog;

    public void setMacAddress(String mac) {
        Log.d(TAG, "setMacAddress: " + mac);
        macAddress = mac;
    }

    public void setTelephoneNumber(String telno) {
        Log.d(TAG, "setTelephoneNumber: " + telno);
        telephoneNumber = telno;
    }

    public void setPassword(String pass) {
        Log.d(TAG, "setPassword");
        password = pass;
    }

    public void setLocationCoordinatesLong(String coord) {
        Log.d(TAG, "setLocationCoordinatesLong: " + coord);
        locationCoordinatesLong = coord;
    }

    public void setLocationCoordinatesLat(String coord) {
        Log.d(TAG, "setLocationCoordinatesLat: " + coord);
        locationCoordinatesLat = coord;
    }

    public void setLocationAccuracy(String accuracy) {
        Log.d(TAG, "setLocationAccuracy: " + accuracy);
        locationAccuracy = accuracy;
    }

    /**
     * Replaces any earlier reading. Each value getter reads from this object and throws a
     * NullPointerException until it has been set once.
     */
    public void setSampleValue(double value) {
        mAlcoholicValue = new AlcoholicValue(value);
    }

    public AlcoholicValue getAlcoholicValue() {
        return mAlcoholicValue;
    }

    /**
     * Locale.ENGLISH keeps a dot as the decimal mark whatever the device language. For example,
     * 0.456 becomes "0.46", followed directly by the short unit with no space.
     */
    public String getSampleValueStringWithLocaleShortUnit() {
        return new StringBuffer()
                .append(String.format(Locale.ENGLISH, "%.2f",
                        mAlcoholicValue.getBloodValByLocale()))
                .append(mAlcoholicValue.getBloodValShortUnit()).toString();
    }

    /**
     * Uses the same format, but takes the value and unit from the given display unit instead of
     * the device locale.
     */
    public String getSampleValueStringWithLocaleShortUnitByUserConfiguration(int displayUnit) {
        return new StringBuffer()
                .append(String.format(Locale.ENGLISH, "%.2f",
                        mAlcoholicValue.getBloodValByUserConfiguration(displayUnit)))
                .append(mAlcoholicValue.getBloodValShortUnitByUserConfiguration(displayUnit)).toString();
    }

    public void setImagePath(String path) {
        Log.d(TAG, "setImagePath: " + path);
        imagePath = path;
    }

    /**
     * Formats in UTC whatever the device time zone: a local 14:05:09 at UTC+2 is stored as
     * 12:05:09 in the yyyy-MM-dd HH:mm:ss pattern.
     */
    public void setTimeStamp(Date currentDate) {
        Log.d(TAG, "setTimeStamp: " + currentDate);
        SimpleDateFormat sdf = new SimpleDateFormat(UTC_DATEFORMAT,
                Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String converted = sdf.format(currentDate);
        Log.d(TAG, "converted to UTC: " + converted);
        timeStamp = converted;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public String getLocationCoordinatesLong() {
        return locationCoordinatesLong;
    }

    public String getLocationCoordinatesLat() {
        return locationCoordinatesLat;
    }

    public String getLocationAccuracy() {
        return locationAccuracy;
    }

    /**
     * Sends the raw breath value, not the blood value. Double.toString of 0.25 gives "0.25", which
     * StringUtils.padString then fits to width 5 with '0' as filler.
     */
    public String getSampleValue() {

        return StringUtils.padString(
                Double.toString(mAlcoholicValue.getBreathValRaw()), 5, '0',
                false);
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getErrorLog() {
        return mErrorLog;
    }

    public void setErrorLog(String errorLog) {
        this.mErrorLog = errorLog;
    }

}
