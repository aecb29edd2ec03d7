/*
 * Holds the data sent with a result: the registered phone number, a location fix as latitude,
 * longitude and accuracy, a photo bitmap, an HMAC string and two calibration counters. Every field
 * is set and read through plain accessors, on top of what ContainerRequest holds.
 */
package com.enterprise.alcosystems.model;

import android.graphics.Bitmap;

public class SendResultRequest extends ContainerRequest {
    protected  String   textPhoneNumber     ;   // Registered Phone Number
    protected  double   dLatitude           ;   // latitude
    protected  double   dLongitude          ;   // longitude
    protected  float    fAccuracy           ;   // accuracy
    protected Bitmap bitmapPhoto;
    protected String   textHmac             ;   // HMAC

	protected int blowingsLeft;
	protected int daysLeft;


	public void setTextPhoneNumber(String txt) {
		textPhoneNumber = txt;
	}

	public String getTextPhoneNumber() {
		return textPhoneNumber;
	}

	public void setDoubleLatitude(double _dLatitude) {
		dLatitude = _dLatitude;
	}

	public double getDoubleLatitude() {
		return dLatitude;
	}

	public void setDoubleLongitude(double _dLongitude) {
		dLongitude = _dLongitude;
	}

	public double getDoubleLongitude() {
		return dLongitude;
	}

	public void setFloatAccuracy(float _fAccuracy) {
		fAccuracy = _fAccuracy;
	}

	public float getFloatAccuracy() {
		return fAccuracy;
	}

	public void setBitmapPhoto(Bitmap bitmap) {
		bitmapPhoto = bitmap;
	}

	public Bitmap getBitmapPhoto() {
		return bitmapPhoto;
	}

	public void setTextHmac(String txt) {
		textHmac = txt;
	}

	public String getTextHmac() {
		return textHmac;
	}

	/**
	 * The int field is widened to long on return. Its setter is named setCalibrationBlowingsLeft,
	 * and daysLeft follows the same pattern.
	 */
	public long getBlowingsLeft(){
		return blowingsLeft;
	}

	public void setCalibrationBlowingsLeft(final int blowingsLeft) {
		this.blowingsLeft = blowingsLeft;
	}

	public long getDaysLeft(){
		return daysLeft;
	}

	public void setCalibrationDaysLeft(final int daysLeft) {
		this.daysLeft = daysLeft;
	}
}
