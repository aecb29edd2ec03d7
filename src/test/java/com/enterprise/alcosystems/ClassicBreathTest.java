/*
 * Runs whole tests against a classic Bluetooth breathalyzer that ClassicBreathalyzerStub simulates
 * as a Robolectric shadow. attach registers a device at an address with its settings, and
 * detachAll in tearDown removes it so no device leaks into the next test. A test starts through
 * startTestWith, waits with waitFor for the sample's alcohol value, and then idles the main looper
 * so the app's delayed steps run. The checks cover device data parsed into Session, the LED
 * colour, the location fix, the front-camera photo and its display copy, error frames, and the
 * connect retry limit.
 */
package com.enterprise.alcosystems;

import static com.enterprise.alcosystems.TestSupport.lastStartedScreen;
import static com.enterprise.alcosystems.TestSupport.startTestWith;
import static com.enterprise.alcosystems.TestSupport.status;
import static com.enterprise.alcosystems.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.enterprise.alcosystems.utility.BitmapUtils;
import com.enterprise.alcosystems.utility.SessionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import stubs.ClassicBreathalyzerStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassicBreathalyzerStub.class)
public class ClassicBreathTest {

    private static final String ADDRESS = "00:80:25:12:34:56";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        TestSupport.preparePhone();
    }

    @After
    public void tearDown() {
        ClassicBreathalyzerStub.detachAll();
    }

    @Test
    public void aWholeTestReachesTheResultScreenWithValuePhotoAndLocation() {
        ClassicBreathalyzerStub.Device device = ClassicBreathalyzerStub.attach(ADDRESS);
        ConnectActivity activity = startTestWith(ADDRESS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        // Feeds a GPS fix that the sample later stores as the strings "59.91", "10.75" and "12.0".
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        BlowSample sample = ALApp.getInstance().getBlowSample();
        waitFor("the result frame", () -> sample.getAlcoholicValue() != null);
        // The version, calibration count and calibration date all come from the stub's frames.
        assertEquals("3.1.1", Session.IBAC_VERSION);
        assertEquals(42, Session.CALIBRATION_COUNT);
        assertEquals(2026, Session.CALIBRATION_DATE.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, Session.CALIBRATION_DATE.get(Calendar.MONTH));
        assertEquals(15, Session.CALIBRATION_DATE.get(Calendar.DAY_OF_MONTH));
        // device.ledCode indexes LedLightCode, and that entry's name must appear in the LED text.
        String led = SessionUtils.LedLightCode.values()[device.ledCode].name();
        waitFor("the LED colour", () -> ((TextView) activity.findViewById(R.id.led_text)).getText().toString().contains(led));
        // Runs pending main-looper work so the status shows the stop-blowing message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.stop_blowing), status(activity));
        // Before the device is released, the latest started screen is still the discovery screen,
        // not the result screen.
        assertEquals(BluetoothIBACDiscovery.class.getName(), lastStartedScreen(activity));

        // the device is let go 5 s after "stop blowing"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Only after the 5 s pause does the result screen start.
        assertEquals(ShowResultActivity.class.getName(), lastStartedScreen(activity));
        // This value comes from the stub's result frame.
        assertEquals(0.152, sample.getAlcoholicValue().getBreathValRaw(), 1e-6);
        assertEquals(ADDRESS, sample.getMacAddress());
        assertEquals("0123456789", sample.getTelephoneNumber());
        assertEquals("59.91", sample.getLocationCoordinatesLat());
        assertEquals("10.75", sample.getLocationCoordinatesLong());
        assertEquals("12.0", sample.getLocationAccuracy());
        // Only the timestamp's length is checked, not its content.
        assertEquals(19, sample.getTimeStamp().length());

        // the photo: front camera, saved, 240x320 for display
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // Session records that the front camera was used.
        assertTrue(Session.isFacingCamera);
        assertTrue(new File(sample.getImagePath()).length() > 0);
        Bitmap display = ALApp.getInstance().getDisplayResultBitmap();
        assertEquals(240, display.getWidth());
        assertEquals(320, display.getHeight());
        Bitmap saved = BitmapUtils.readPhotos(activity);
        // The cross-multiplication compares aspect ratios without integer division, e.g. a 480x640
        // saved photo gives 240*640 == 320*480.
        assertEquals(display.getWidth() * saved.getHeight(), display.getHeight() * saved.getWidth());
    }

    @Test
    public void anErrorFrameShowsItsMessageAndNoResult() {
        // Error code 1 must show the stopped-blowing-too-early message.
        ClassicBreathalyzerStub.attach(ADDRESS).errorCode = 1;
        ConnectActivity activity = startTestWith(ADDRESS);
        waitFor("the error message", () -> activity.getString(R.string.stopped_blowing_too_early).equals(status(activity)));
        // Ten seconds is long enough for any delayed step to run, yet no result screen starts and
        // no value is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(BluetoothIBACDiscovery.class.getName(), lastStartedScreen(activity));
        assertNull(ALApp.getInstance().getBlowSample().getAlcoholicValue());
    }

    @Test
    public void connectingRetriesThreeTimesBeforeItFails() throws Exception {
        ClassicBreathalyzerStub.Device lateDevice = ClassicBreathalyzerStub.attach(ADDRESS);
        // The stub refuses two attempts, so the third attempt connects.
        lateDevice.refuseAttempts = 2;
        ConnectActivity activity = startTestWith(ADDRESS);
        waitFor("the result frame", () -> ALApp.getInstance().getBlowSample().getAlcoholicValue() != null);
        Thread.sleep(1500);                             // past the pause after the last attempt
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.stop_blowing), status(activity));

        ClassicBreathalyzerStub.Device silentDevice = ClassicBreathalyzerStub.attach(ADDRESS);
        // This device refuses every attempt, so the retries run out.
        silentDevice.refuseAttempts = Integer.MAX_VALUE;
        ConnectActivity again = startTestWith(ADDRESS);
        waitFor("the failure message", () -> again.getString(R.string.connection_failed).equals(status(again)));
        // Exactly three attempts are made before the failure message appears.
        assertEquals(3, silentDevice.refusedAttempts);

        // leaving the screen between attempts ends the retries
        ClassicBreathalyzerStub.Device offDevice = ClassicBreathalyzerStub.attach(ADDRESS);
        offDevice.refuseAttempts = Integer.MAX_VALUE;
        // The controller is built here so the test can destroy the screen between attempts.
        ActivityController<ConnectActivity> leaving = Robolectric.buildActivity(ConnectActivity.class).setup();
        startTestWith(leaving, ADDRESS);
        // Destroying the screen only after the first refusal puts it between attempts.
        waitFor("the first attempt", () -> offDevice.refusedAttempts == 1);
        leaving.destroy();
        // This is real time rather than looper time, and it is long enough for further attempts
        // had the retries gone on; the count stays at one.
        Thread.sleep(2500);
        assertEquals(1, offDevice.refusedAttempts);
    }
}
