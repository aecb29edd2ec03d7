package com.enterprise.alcosystems;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.utility.ALSharedPreferences;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: a clean process state, waiting for work that other threads post to
 * the main looper, and typing into dialogs.
 */
final class TestSupport {

    private TestSupport() {
    }

    /** Robolectric keeps static fields between tests; a new process would start without them. */
    static void resetProcessState() throws Exception {
        Field prefs = ALSharedPreferences.class.getDeclaredField("sInstance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        ALRestClient.reset();
        Session.CALIBRATION_DATE = null;
        Session.CALIBRATION_COUNT = -1;
        Session.IBAC_VERSION = null;
        Session.isFacingCamera = false;
        Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS = BuildConfig.SHOW_LOGS;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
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
