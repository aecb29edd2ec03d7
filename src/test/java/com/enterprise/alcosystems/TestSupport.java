package com.enterprise.alcosystems;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.utility.ALSharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: a clean process state, waiting for work that other threads post to
 * the main looper, and typing into dialogs.
 */
final class TestSupport {

    private TestSupport() {
    }

    /** Robolectric keeps static fields between tests; a new process starts without them. */
    static void resetProcessState() throws Exception {
        Field prefs = ALSharedPreferences.class.getDeclaredField("sInstance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        ALRestClient.reset();
        Session.CALIBRATION_DATE = null;
        Session.CALIBRATION_COUNT = -1;
        Session.IBAC_VERSION = null;
        Session.isFacingCamera = false;
        // the app started before the reset, with the last test's preferences
        ALApp.getInstance().onCreate();
    }

    /** A registered phone with Bluetooth on, the permissions granted and a back and a front camera. */
    static void preparePhone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ALSharedPreferences.getsInstance().setSaveLastPhoneNumber("0123456789");
    }

    /** Opens the connect screen and picks the device at this address as the discovery screen does. */
    static ConnectActivity startTestWith(String address) {
        return startTestWith(Robolectric.buildActivity(ConnectActivity.class).setup(), address);
    }

    static ConnectActivity startTestWith(ActivityController<ConnectActivity> screen, String address) {
        ConnectActivity activity = screen.get();
        Intent discovery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(discovery, Activity.RESULT_OK,
                new Intent().putExtra(BluetoothIBACDiscovery.EXTRA_DEVICE_ADDRESS, address));
        return activity;
    }

    /** The screen this activity started last, or null; the permission request is not a screen. */
    static String lastStartedScreen(Activity activity) {
        // the newest comes first
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) {
                return intent.getComponent().getClassName();
            }
        }
        return null;
    }

    static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void pressPositive(AlertDialog dialog) {
        // the dialogs set their button's listener when the show message is handled
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
