package com.enterprise.alcosystems.service.retrofit_http;

/**
 * Body of the send-result call; the field names are the JSON keys the backend reads.
 */
public class ALSendResultRequest {
    public String MACAddress;
    public String PhoneNumber;
    public float AlcoholResult;
    public String Lat;
    public String Long;
    public float Accuracy;
    public String Photo;            // Base64 JPEG
    public String UTCTimestamp;
    public String AppVersion;
    public String IBACVersion;
    public String MobileVersion;
    public long CalibrationBlowingsLeft;
    public long CalibrationDaysLeft;
}
