/*
 * Runs DataProcessorDupdatedComputation directly on the stub's measuring frames, with no-op device
 * operations and a listener that captures the result. The listener turns any alert into a test
 * failure. Each blow feeds frame i, advances the measure count and moves the simulated clock one
 * frame period until the processor reports that the measurement is finished. The test then reads
 * the "Circular_Buffer" and "Repeat_Test_Counter" preferences and the device table. These show
 * that repeat tests are averaged and raised, and that they start over after an hour.
 */
package com.enterprise.alcosystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.enterprise.alcosystems.openAndroid.ConvertUtils;
import com.enterprise.alcosystems.openAndroid.FHR_Database.DatabaseHelper;
import com.enterprise.alcosystems.openAndroid.IBACDataListener;
import com.enterprise.alcosystems.openAndroid.dataprocessing.DataProcessorDupdatedComputation;
import com.enterprise.alcosystems.openAndroid.dataprocessing.IBACOperations;
import com.enterprise.alcosystems.openAndroid.dataprocessing.IbacRequestV1_5;
import com.enterprise.alcosystems.openAndroid.model.IBACDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import stubs.BleBreathalyzerStub;

/**
 * The rules a 1.5 device's result rests on, fed the device stand-in's frames at its pace.
 */
@RunWith(RobolectricTestRunner.class)
public class BreathComputationTest {

    private static final String MAC = "80:EA:CA:00:05:05";

    private Context mContext;
    private BleBreathalyzerStub mDevice;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        mContext = RuntimeEnvironment.getApplication();
        mDevice = new BleBreathalyzerStub(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
    }

    /** One test of the device, as RxAndroidBleConnection feeds its measuring frames. */
    private double blow() {
        // The result stays NaN if handleResult is never called, which makes the first > 0 check
        // fail.
        double[] result = {Double.NaN};
        IBACOperations operations = new IBACOperations() {
            public void writeCharacteristic(byte[] data) {
            }

            public void disconnectAndTurnOffDevice() {
            }

            public void changeNotification() {
            }

            public IbacRequestV1_5 mapColorToRequest(Integer color) {
                // Every colour maps to the blue LED request, because LED writes go nowhere here.
                return IbacRequestV1_5.REQUEST_LED_BLUE;
            }
        };
        IBACDataListener listener = new IBACDataListener() {
            public void connected(IBACDevice device) {
            }

            public void ready() {
            }

            public void capturePhoto() {
            }

            public void handleResult(double value) {
                result[0] = value;
            }

            public void alert(int errorCode) {
                // Any alert during the computation fails the test immediately.
                throw new AssertionError("alert " + errorCode);
            }

            public void connecting(IBACDevice device) {
            }

            public void stopBlowing() {
            }
        };
        DataProcessorDupdatedComputation processor = new DataProcessorDupdatedComputation(operations, listener, MAC, mContext);
        // The stored calibration must be seeded from the stub before the first frame is processed.
        processor.setStoredIntegratedAlcoholValue(mDevice.alcoholCalibration);
        for (int i = 0; !processor.isFinishedMeasurement(); i++) {
            // The hex string drops its first four digits, which are the frame's first two bytes,
            // before processing.
            processor.processData(ConvertUtils.bytesToHex(mDevice.measuringFrame(i)).substring(4));
            // The test advances the measure count after each frame, since the processor does not
            // do this itself.
            processor.setMeasureCnt(processor.getMeasureCnt() + 1);
            // Moving SystemClock by one frame period gives time-based rules the same pacing the
            // device would.
            ShadowSystemClock.advanceBy(Duration.ofMillis(BleBreathalyzerStub.FRAME_MILLIS));
        }
        return result[0];
    }

    private int stored(String preferences, String key) {
        // A result of -1 means the key has not been written yet.
        return mContext.getSharedPreferences(preferences, Context.MODE_PRIVATE).getInt(key, -1);
    }

    @Test
    public void repeatTestsWithinTenMinutesAreAveragedAndRaisedAndResetAfterAnHour() {
        double first = blow();
        assertTrue(first > 0);
        assertEquals(1, stored("Circular_Buffer", "circular_buffer_counter"));
        assertEquals(1, stored("Repeat_Test_Counter", "repeat_test_data"));

        // the same device again at once: two readings in the buffer, the repeat factor 1.01
        double second = blow();
        assertEquals(2, stored("Circular_Buffer", "circular_buffer_counter"));
        assertEquals(2, stored("Repeat_Test_Counter", "repeat_test_data"));
        // Averaging two equal readings leaves the first value, so only the 1.01 factor changes it,
        // e.g. 0.200 becomes 0.202.
        assertEquals(first * 1.01, second, 1e-9);
        // A second blow from the same address updates the existing row rather than adding a new
        // one.
        assertEquals(1, new DatabaseHelper(mContext).getDevicesCount());

        // the device's last use an hour ago: buffer and counter start over
        ContentValues lastUse = new ContentValues();
        // Sixty-one minutes ago is just over the one-hour limit.
        lastUse.put("timestamp", System.currentTimeMillis() - 61 * 60 * 1000L);
        SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
        // A null where clause updates every row, and the table holds only this device.
        db.update("fhr_database", lastUse, null, null);
        db.close();
        double third = blow();
        assertEquals(1, stored("Circular_Buffer", "circular_buffer_counter"));
        assertEquals(1, stored("Repeat_Test_Counter", "repeat_test_data"));
        // After the reset no repeat factor applies, so the value equals the first blow's value.
        assertEquals(first, third, 1e-9);
    }
}
