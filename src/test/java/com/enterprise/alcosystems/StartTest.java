/*
 * Checks the app's start: ConnectActivity is the launcher screen and is reported as the running
 * instance, GPS fixes fill the BlowSample only while the connect screen listens, and with both
 * location providers off the user is offered the location settings. Each test resets the process
 * state and grants fine location access.
 */
package com.enterprise.alcosystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final LocationManager mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Sends one fix with 5 m accuracy and the current time, then idles the main looper so the
     * listener has run before the sample is read.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        shadowOf(mLocationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartsOnTheLauncherScreen() throws Exception {
        assertTrue(mApp instanceof ALApp);
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // The launcher is read from the package manager's launch intent rather than named, so the
        // test fails if the manifest points at another activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(ConnectActivity.class, launcher);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(ConnectActivity.isRunning());
        assertEquals(activity, ConnectActivity.getInstance());
    }

    @Test
    public void locationFixesFillTheSampleUntilTheResultScreenStops() {
        ActivityController<ConnectActivity> connect = Robolectric.buildActivity(ConnectActivity.class).setup();
        BlowSample sample = ALApp.getInstance().getBlowSample();
        fix(59.91, 10.75);
        assertEquals("59.91", sample.getLocationCoordinatesLat());
        assertEquals("10.75", sample.getLocationCoordinatesLong());
        // The sample keeps coordinates and accuracy as strings; accuracy 5f becomes "5.0".
        assertEquals("5.0", sample.getLocationAccuracy());

        // Once the result screen has been paused and stopped, a new fix leaves the sample
        // unchanged.
        Robolectric.buildActivity(ShowResultActivity.class).setup().pause().stop();
        fix(60.39, 5.32);
        assertEquals("59.91", sample.getLocationCoordinatesLat());

        // back on the connect screen the fixes come again
        connect.pause().resume();
        fix(60.39, 5.32);
        assertEquals("60.39", sample.getLocationCoordinatesLat());
    }

    @Test
    public void withBothProvidersOffTheLocationSettingsAreOffered() {
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With GPS and network providers off, the connect screen opens a dialog with the
        // location-disabled message; its positive button starts the system's location source
        // settings.
        assertEquals(activity.getString(R.string.gps_disabled_message), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
