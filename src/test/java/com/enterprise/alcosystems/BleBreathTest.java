/*
 * Drives whole breath tests against a BLE breathalyzer stub bound to one address. Each test starts
 * through TestSupport.startTestWith and then lets the main looper run in frame-sized steps until
 * the app shows the expected screen or status. The stub's public knobs (alcohol, blowFrames,
 * pressureFall, cellFallFrames) shape the frames it sends, and its commands list records what the
 * app wrote back. Every test resets process state, prepares the phone and builds a fresh stub
 * first, so no counters, devices or commands carry over. The checks cover the computed value
 * rising with alcohol, the LED command order, the release of every GATT link, the stored device
 * entry, and the too-early, mouth-alcohol and lost-connection paths.
 */
package com.enterprise.alcosystems;

import static com.enterprise.alcosystems.TestSupport.lastStartedScreen;
import static com.enterprise.alcosystems.TestSupport.startTestWith;
import static com.enterprise.alcosystems.TestSupport.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import com.enterprise.alcosystems.openAndroid.FHR_Database.DatabaseHelper;
import com.enterprise.alcosystems.openAndroid.FHR_Database.DeviceEntry;
import com.enterprise.alcosystems.utility.ALSharedPreferences;
import com.enterprise.alcosystems.utility.SessionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.BleBreathalyzerStub;

@RunWith(RobolectricTestRunner.class)
public class BleBreathTest {

    private static final String ADDRESS = "80:EA:CA:00:05:05";

    private BleBreathalyzerStub mDevice;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        TestSupport.preparePhone();
        mDevice = new BleBreathalyzerStub(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
    }

    /** Lets the device's clock run, a frame at a time, until the condition holds. */
    private static void runUntil(String what, BooleanSupplier condition) {
        // The limit is 60 s of wall-clock time, not simulated time, so a condition that never
        // holds fails the test instead of looping forever.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Advancing the main looper by one frame period lets the stub's scheduled frames and
            // the app's delayed steps run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleBreathalyzerStub.FRAME_MILLIS));
            try {
                // Yields a millisecond of real time between frames so work on other threads can
                // progress.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private double blow(double alcohol) {
        mDevice.alcohol = alcohol;
        // Clearing the log means the later check on the first three commands sees only this blow's
        // commands.
        mDevice.commands.clear();
        ConnectActivity activity = startTestWith(ADDRESS);
        String[] screen = new String[1];
        // The lambda stores the most recent started screen in screen[0] and keeps looping until
        // that screen is ShowResultActivity.
        runUntil("the result screen", () -> (screen[0] = lastStartedScreen(activity)) != null && screen[0].equals(ShowResultActivity.class.getName()));
        return ALApp.getInstance().getBlowSample().getAlcoholicValue().getBreathValRaw();
    }

    @Test
    public void aWholeBlowReachesTheResultScreenWithAComputedValue() {
        // With no alcohol the raw value is exactly zero, so the tolerance is zero.
        assertEquals(0.0, blow(0), 0.0);
        // The first three commands the app writes must be these three, in this order.
        assertEquals(List.of("#G0", "#G1", "#M14"), List.copyOf(mDevice.commands).subList(0, 3));
        double some = blow(60);
        double more = blow(120);
        assertTrue("value " + some, some > 0);
        assertTrue(more + " > " + some, more > some);

        BlowSample sample = ALApp.getInstance().getBlowSample();
        assertEquals(ADDRESS, sample.getMacAddress());
        assertNotNull(sample.getImagePath());
        assertEquals(19, sample.getTimeStamp().length());

        // LED: amber at flow start, then the colour picked for this test, then stop and restart
        String colour = SessionUtils.getColorString(ALSharedPreferences.getsInstance().getRandomColorForLed());
        // Builds the expected command as "#B" followed by red, green and blue digits: RED gives
        // "#B100", PINK "#B101", GREEN "#B010", BLUE "#B001", and any other colour gives "#B000".
        String colourCommand = "#B" + (colour.equals("RED") || colour.equals("PINK") ? "1" : "0")
                + (colour.equals("GREEN") ? "1" : "0") + (colour.equals("BLUE") || colour.equals("PINK") ? "1" : "0");
        List<String> commands = mDevice.commands;
        runUntil("the restart command", () -> commands.get(commands.size() - 1).equals("#Q"));
        // Searches from the amber "#B110" onward, so an earlier colour command cannot satisfy the
        // check.
        List<String> fromFlowStart = commands.subList(commands.indexOf("#B110"), commands.size());
        int colourAt = fromFlowStart.indexOf(colourCommand);
        // The chosen colour must come after amber (index above 0) and before the stop command
        // "#m".
        assertTrue(commands.toString(), colourAt > 0 && colourAt < fromFlowStart.indexOf("#m"));
        TextView led = ConnectActivity.getInstance().findViewById(R.id.led_text);
        assertTrue(led.getText().toString().contains(colour));
        // Waits until every BluetoothGatt the stub handed out has been closed.
        runUntil("every link to be released", () -> mDevice.connections.stream().allMatch(gatt -> shadowOf(gatt).isClosed()));

        List<DeviceEntry> entries = new DatabaseHelper(ConnectActivity.getInstance()).getAllDevices();
        // Three blows from one address leave a single device row, not one row per blow.
        assertEquals(1, entries.size());
        assertEquals(ADDRESS, entries.get(0).getDevice());
    }

    @Test
    public void aBlowThatStopsAtOnceStillGivesItsValue() {
        // With pressureFall at 0 the pressure drops at once when the blow ends, and a value must
        // still come out.
        mDevice.pressureFall = 0;
        assertTrue(blow(120) > 0);
    }

    @Test
    public void aBlowThatStopsTooEarlyFlashesRedAndGivesNoResult() {
        // Sixty frames of blowing is too short, so the app must reject the blow.
        mDevice.blowFrames = 60;
        ConnectActivity activity = startTestWith(ADDRESS);
        String tooShort = activity.getString(R.string.stopped_blowing_too_early);
        runUntil("the too short message", () -> tooShort.equals(status(activity)));
        // The red flashes alternate red on ("#B100") and off ("#B000").
        runUntil("the red flashes", () -> mDevice.commands.contains("#B100") && mDevice.commands.contains("#B000"));
        runUntil("the stop command", () -> mDevice.commands.contains("#m"));
        assertFalse(ShowResultActivity.class.getName().equals(lastStartedScreen(activity)));
    }

    @Test
    public void alcoholThatLingersAfterTheBlowIsReportedAsMouthAlcohol() {
        // A very long cell fall keeps the reading high after the blow, which the app reports as
        // mouth alcohol.
        mDevice.cellFallFrames = 50000;
        ConnectActivity activity = startTestWith(ADDRESS);
        String mouthAlcohol = activity.getString(R.string.mouth_alcohol);
        runUntil("the mouth alcohol message", () -> mouthAlcohol.equals(status(activity)));
        assertFalse(ShowResultActivity.class.getName().equals(lastStartedScreen(activity)));
    }

    @Test
    public void aConnectionLostMidTestIsReported() {
        ConnectActivity activity = startTestWith(ADDRESS);
        // Waits for the blow-now prompt so that the link drops in the middle of a test.
        runUntil("the blow", () -> activity.getString(R.string.blow_now).equals(status(activity)));
        mDevice.dropConnection();
        String lost = activity.getString(R.string.connection_lost);
        runUntil("the connection lost message", () -> lost.equals(status(activity)));
    }
}
