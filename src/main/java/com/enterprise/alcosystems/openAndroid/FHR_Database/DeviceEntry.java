package com.enterprise.alcosystems.openAndroid.FHR_Database;

/**
 * One row of fhr_database: a device's mac address and when it was last used (ms since the epoch).
 */
public class DeviceEntry {

    private int mId;
    private String mDevice;
    private long mTimestamp;

    public DeviceEntry() {
    }

    public DeviceEntry(int id, String device, long timestamp) {
        mId = id;
        mDevice = device;
        mTimestamp = timestamp;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getDevice() {
        return mDevice;
    }

    public void setDevice(String device) {
        mDevice = device;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }
}
