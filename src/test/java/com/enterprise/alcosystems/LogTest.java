/*
 * Runs one full classic test with Bluetooth message logging on, then double-taps the status text
 * to open LogActivity. It checks that the logged sent and received frames are shown, then presses
 * clear twice: once to empty the log, once to get the nothing-to-erase toast. Reopening the log
 * checks that the clearing has lasted.
 */
package com.enterprise.alcosystems;

import static com.enterprise.alcosystems.TestSupport.startTestWith;
import static com.enterprise.alcosystems.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.ClassicBreathalyzerStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassicBreathalyzerStub.class)
public class LogTest {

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

    private static void tap(View view, long downTime, int action, long eventTime) {
        // Builds a touch at (10, 10) with the given down and event times, and recycles it after
        // dispatch to return it to the pool.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static LogActivity openLog(Intent intent) {
        LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        TextView text = log.findViewById(R.id.log_file);
        waitFor("the log", () -> text.getText().length() > 0);
        return log;
    }

    private static void pressClear(Activity log) {
        // The clear button is found as the first child of the layout's root, so reordering that
        // layout breaks this lookup.
        View clear = ((ViewGroup) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        clear.performClick();
    }

    @Test
    public void aDoubleTapShowsTheLoggedTrafficAndClearEmptiesIt() {
        Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS = true;          // as BuildConfig.SHOW_LOGS sets it
        ClassicBreathalyzerStub.attach(ADDRESS);
        ConnectActivity activity = startTestWith(ADDRESS);
        waitFor("the result frame", () -> ALApp.getInstance().getBlowSample().getAlcoholicValue() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the channel closes

        View status = activity.findViewById(R.id.status_text);
        // Two 50 ms taps that start 120 ms apart count as a double tap on the status text.
        long t = SystemClock.uptimeMillis();
        tap(status, t, MotionEvent.ACTION_DOWN, t);
        tap(status, t, MotionEvent.ACTION_UP, t + 50);
        tap(status, t + 120, MotionEvent.ACTION_DOWN, t + 120);
        tap(status, t + 120, MotionEvent.ACTION_UP, t + 170);
        // The double tap starts LogActivity, and its intent is reused to open the log again later.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), intent.getComponent().getClassName());

        LogActivity log = openLog(intent);
        TextView text = log.findViewById(R.id.log_file);
        // Sent messages are logged as hex bytes joined by dashes.
        assertTrue(text.getText().toString(), text.getText().toString().contains("Sent Message: 7E-7E"));
        assertTrue(text.getText().toString().contains("Received Seq: 7E"));
        assertTrue(text.getText().toString().contains("Sent Message: 7E-7F"));

        pressClear(log);
        waitFor("the cleared log", () -> text.getText().length() == 0);
        // A second clear on the empty log shows a toast instead of clearing.
        pressClear(log);
        waitFor("the toast", () -> "No logs to erase".equals(ShadowToast.getTextOfLatestToast()));

        // A freshly opened log shows the placeholder text, so the clearing outlasts the activity.
        assertEquals("No Logs yet ..", ((TextView) openLog(intent).findViewById(R.id.log_file)).getText().toString());
    }
}
