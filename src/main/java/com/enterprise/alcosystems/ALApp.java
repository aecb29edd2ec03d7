/*
 * Holds process-wide state: on start it registers itself as the singleton, gives the application
 * context to the Bluetooth message channel, builds one reusable intent for the HTTP upload service
 * and loads the saved display settings. Other classes reach the BLE client, the single BlowSample,
 * the result bitmaps and these settings through getInstance, so all of it assumes onCreate has
 * already run.
 */
package com.enterprise.alcosystems;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.enterprise.alcosystems.MessageUtils.BluetoothMessageChannel;
import com.enterprise.alcosystems.utility.ALSharedPreferences;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.internal.RxBleLog;

public class ALApp extends Application {

    public static String IBAC_MESSAGE_LOG;

    /**
     * BackendHTTPService reads this when an upload succeeds, to choose between showing the
     * measured value and a plain success message.
     */
    public boolean mIsNeedShowingAlcoholResult;
    public int mDisplayUnit;

    private static ALApp mApp;
    private RxBleClient mRxBleClient;
    private BlowSample mBlowSample = new BlowSample();
    private Bitmap mTestResultBitmapOriginal = null;
    private Bitmap mDisplayResultBitmap;
    private Intent mServiceIntent;

    /**
     * Returns null until onCreate has assigned the instance.
     */
    public static ALApp getInstance() {
        return mApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
        BluetoothMessageChannel.setContext(getApplicationContext());
        init();
    }

    /**
     * Creates the BLE client on first use and sets its debug log level only then; later calls
     * return the same client.
     */
    public RxBleClient getRxBleClient() {
        if(mRxBleClient == null) {
            mRxBleClient = RxBleClient.create(getApplicationContext());
            RxBleClient.setLogLevel(RxBleLog.DEBUG);
        }
        return mRxBleClient;
    }

    private void init() {
        initServiceIntent();
        Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS = BuildConfig.SHOW_LOGS;
        // The upload service reads the saved user configuration here
        mIsNeedShowingAlcoholResult = ALSharedPreferences.getsInstance().getLastUserConfigIsShowAlcoholResult();
        mDisplayUnit = ALSharedPreferences.getsInstance().getLastUserConfigurationDisplayUnit();
    }

    public Bitmap getTestResultBitmapOriginal() {
        return mTestResultBitmapOriginal;
    }

    public void setTestResultBitmapOriginal(Bitmap testResultBitmapOriginal) {
        mTestResultBitmapOriginal = testResultBitmapOriginal;
    }

    public Bitmap getDisplayResultBitmap() {
        return mDisplayResultBitmap;
    }

    public void setDisplayResultBitmap(Bitmap displayResultBitmap) {
        mDisplayResultBitmap = displayResultBitmap;
    }

    public BlowSample getBlowSample() {
        return mBlowSample;
    }

    private void initServiceIntent() {
        mServiceIntent = new Intent(getBaseContext(), com.enterprise.alcosystems.openAndroid.BackendHTTPService.class);
    }

    /**
     * Every call returns the same Intent object, so a payload left by an earlier upload is dropped
     * before the caller adds a new one. Calling this before onCreate would hit a null intent.
     */
    public Intent getServiceIntent() {
        if(mServiceIntent.hasExtra("request_data"))
        {
            mServiceIntent.removeExtra("request_data");
        }
        return mServiceIntent;
    }
}
