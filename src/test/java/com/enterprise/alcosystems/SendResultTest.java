/*
 * Runs whole classic tests on ClassicBreathalyzerStub, installed as a Robolectric shadow, up to
 * ShowResultActivity, then runs BackendHTTPService by hand against a BackendStub. Robolectric only
 * records the activities and services an app starts, so each test builds them itself from the
 * recorded intents, and every service controller is kept in mServices to be destroyed after the
 * test. The service keeps requests it could not deliver in the file openAndroid.dat;
 * queuedAttempts reads that file to check what is left and how often each was tried.
 */
package com.enterprise.alcosystems;

import static com.enterprise.alcosystems.TestSupport.startTestWith;
import static com.enterprise.alcosystems.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;

import com.enterprise.alcosystems.openAndroid.BackendHTTPService;
import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.utility.ALBase64;
import com.enterprise.alcosystems.utility.ALSharedPreferences;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.BackendStub;
import stubs.ClassicBreathalyzerStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassicBreathalyzerStub.class)
public class SendResultTest {

    private static final String TOKEN = "ACME-42";
    private static final String ADDRESS = "00:80:25:12:34:56";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ServiceController<BackendHTTPService>> mServices = new ArrayList<>();
    private BackendStub mBackend;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        TestSupport.preparePhone();
        // The token the stub accepts is saved before any screen starts.
        ALSharedPreferences.getsInstance().saveLastCompanyTokenBase64(ALBase64.encryptBASE64(TOKEN));
    }

    @After
    public void tearDown() {
        for (ServiceController<BackendHTTPService> service : mServices) {
            service.destroy();
        }
        if (mBackend != null) {
            mBackend.stop();
        }
        System.clearProperty("alcosystems.backend.url");
        // Detaching every stub device keeps an address attached in one test from answering in the
        // next.
        ClassicBreathalyzerStub.detachAll();
    }

    private void startBackend(String hmacKey) throws Exception {
        mBackend = new BackendStub(TOKEN, "0123456789", "pa55", hmacKey);
        System.setProperty("alcosystems.backend.url", mBackend.start(0));
        // The rest client is reset after every URL change, including the second start in the
        // queued-result test, where a new stub starts after the first was stopped.
        ALRestClient.reset();
    }

    /** A classic test on the device stand-in, up to the result screen. */
    private ShowResultActivity testToTheResultScreen() {
        ClassicBreathalyzerStub.attach(ADDRESS);
        // startTestWith drives the connect screen to a test on the attached address; the GPS fix
        // gives the sample the 59.91 / 10.75 coordinates later found in the upload.
        ConnectActivity activity = startTestWith(ADDRESS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Waits until the result frame has set the sample's value, then advances the main looper 5
        // s so delayed steps up to the result screen run.
        waitFor("the result frame", () -> ALApp.getInstance().getBlowSample().getAlcoholicValue() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ShowResultActivity.class.getName(), TestSupport.lastStartedScreen(activity));
        // The started ShowResultActivity exists only as a recorded intent, so it is built here to
        // show the result and start the upload.
        return Robolectric.buildActivity(ShowResultActivity.class).setup().get();
    }

    /** The upload service as Android would run it for the intent the app started it with. */
    private BackendHTTPService runService(Intent intent) {
        // create then startCommand with flags 0 and startId 1, as for a first start; the
        // controller is kept so tearDown destroys it.
        ServiceController<BackendHTTPService> service = Robolectric.buildService(BackendHTTPService.class, intent).create().startCommand(0, 1);
        mServices.add(service);
        return service.get();
    }

    private static AlertDialog waitForAlert(Context context, int titleId) {
        String title = context.getString(titleId);
        // Polls until the newest dialog carries the wanted title; the null check covers the time
        // before any dialog was shown.
        waitFor("the alert " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The retry counts of the requests queued in the service's file. */
    private List<Integer> queuedAttempts() throws Exception {
        List<Integer> attempts = new ArrayList<>();
        // The file begins with the entry count as an int; each entry is a serialized object
        // followed by one byte, its attempt count, which read() returns as 0 to 255.
        try (ObjectInputStream in = new ObjectInputStream(mApp.openFileInput("openAndroid.dat"))) {
            for (int i = 0, count = in.readInt(); i < count; i++) {
                in.readObject();
                attempts.add(in.read());
            }
        }
        return attempts;
    }

    @Test
    public void theResultReachesTheBackendAndTheSuccessIsConfirmed() throws Exception {
        startBackend(BackendStub.DEFAULT_HMAC_KEY);
        ShowResultActivity result = testToTheResultScreen();
        // While the upload runs, the result screen shows a progress message.
        assertEquals(result.getString(R.string.sending_results), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The intent the result screen started the upload with is taken from the application's
        // shadow and run as Android would.
        Intent upload = shadowOf(mApp).getNextStartedService();
        runService(upload);
        AlertDialog alert = waitForAlert(result, R.string.info_upload_success_1);
        assertEquals(result.getString(R.string.info_upload_success_2), message(alert));

        // The body the stub received carries the device address, the coordinates of the GPS fix,
        // the value 0.152 from the stub's result frame and the saved number.
        JsonObject sent = mBackend.getResults().get(0);
        assertEquals(ADDRESS, sent.get("MACAddress").getAsString());
        assertEquals("59.91", sent.get("Lat").getAsString());
        assertEquals("10.75", sent.get("Long").getAsString());
        assertEquals(0.152, sent.get("AlcoholResult").getAsDouble(), 1e-6);
        assertEquals("0123456789", sent.get("PhoneNumber").getAsString());
        byte[] photo = Base64.decode(sent.get("Photo").getAsString(), Base64.DEFAULT);
        // A JPEG starts with the bytes 0xFF 0xD8, so these checks show the Photo field decodes to
        // JPEG data.
        assertEquals((byte) 0xFF, photo[0]);
        assertEquals((byte) 0xD8, photo[1]);
        // A confirmed upload leaves no entry in the queue file.
        assertEquals(new ArrayList<Integer>(), queuedAttempts());

        // Confirming the success alert finishes both the result screen and the connect screen.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isFinishing());
        assertTrue(ConnectActivity.getInstance().isFinishing());
    }

    @Test
    public void theSavedConfigurationShowsTheValueWithItsUnit() throws Exception {
        // Showing the value in display unit 1 is saved first; the same result frame then opens the
        // success message with 0.30‰ on its own line.
        ALSharedPreferences.getsInstance().setSaveLastUserConfigIsShowAlcoholResult(true);
        ALSharedPreferences.getsInstance().setSaveLastUserConfigurationDisplayUnit(1);
        ALApp.getInstance().onCreate();                 // the next start reads the configuration
        startBackend(BackendStub.DEFAULT_HMAC_KEY);
        ShowResultActivity result = testToTheResultScreen();
        runService(shadowOf(mApp).getNextStartedService());
        AlertDialog alert = waitForAlert(result, R.string.info_upload_success_1);
        assertTrue(message(alert), message(alert).startsWith("0.30‰\n"));
    }

    @Test
    public void aResponseCodeUnderAnotherKeyFailsAndStaysQueued() throws Exception {
        // The stub answers with a code made under another key, so the app's check of the response
        // fails although the stub stored the result once; the request stays queued with one
        // attempt counted.
        startBackend("ANOTHER_KEY");
        ShowResultActivity result = testToTheResultScreen();
        BackendHTTPService service = runService(shadowOf(mApp).getNextStartedService());
        AlertDialog alert = waitForAlert(result, R.string.info_upload_fail_1);
        assertEquals(result.getString(R.string.info_upload_fail_2), message(alert));
        assertEquals(1, mBackend.getResults().size());
        assertEquals(1, service.getRequestCount());
        assertEquals(List.of(1), queuedAttempts());
    }

    @Test
    public void aSampleWithoutPhotoOrValueIsNotSent() {
        // With neither value nor photo the result screen reports a failed sample after its delay;
        // with a value but no photo it shows the upload failure with the sending-error message and
        // starts no upload service.
        BlowSample sample = ALApp.getInstance().getBlowSample();
        ShowResultActivity noValue = Robolectric.buildActivity(ShowResultActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(noValue.getString(R.string.sampling_failed), message(ShadowAlertDialog.getLatestAlertDialog()));
        noValue.finish();

        sample.setSampleValue(0.2);
        ShowResultActivity noPhoto = Robolectric.buildActivity(ShowResultActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(noPhoto.getString(R.string.info_upload_fail_1), shadowOf(alert).getTitle().toString());
        assertEquals(noPhoto.getString(R.string.error_sending_data), message(alert));
        assertNull(shadowOf(mApp).getNextStartedService());

        // leaving before the alert shows drops it
        Robolectric.buildActivity(ShowResultActivity.class).setup().destroy();
        // The test passes only if the delayed step runs without an exception after that screen was
        // destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void aResultQueuedWhileTheBackendIsDownIsSentAfterARestart() throws Exception {
        startBackend(BackendStub.DEFAULT_HMAC_KEY);
        // Stopping the stub right after its start leaves a URL with nothing listening, so the
        // first upload fails and is queued with one attempt.
        mBackend.stop();                                // down: its port refuses
        ShowResultActivity result = testToTheResultScreen();
        runService(shadowOf(mApp).getNextStartedService());
        waitForAlert(result, R.string.info_upload_fail_1);
        assertEquals(List.of(1), queuedAttempts());
        // The first service is destroyed and removed from mServices so tearDown does not destroy
        // it a second time.
        mServices.remove(0).destroy();

        startBackend(BackendStub.DEFAULT_HMAC_KEY);
        // A plain intent carries no new result; the service started with it sends the queued
        // result to the new stub and then empties the queue.
        BackendHTTPService restarted = runService(new Intent(mApp, BackendHTTPService.class));
        waitFor("the queued result", () -> mBackend.getResults().size() == 1);
        assertEquals(ADDRESS, mBackend.getResults().get(0).get("MACAddress").getAsString());
        waitFor("the queue to empty", () -> restarted.getRequestCount() == 0);
        assertEquals(new ArrayList<Integer>(), queuedAttempts());
    }

    @Test
    public void everyQueuedResultSurvivesARestart() {
        // The service is only created, never started, and no stub is started here; 300 posts are
        // queued, and a second instance created afterwards reads the count back from the file, so
        // all 300 are kept.
        BackendHTTPService offline = Robolectric.buildService(BackendHTTPService.class).create().get();
        for (int i = 0; i < 300; i++) {
            offline.doPost("{}");
        }
        assertEquals(300, Robolectric.buildService(BackendHTTPService.class).create().get().getRequestCount());
    }
}
