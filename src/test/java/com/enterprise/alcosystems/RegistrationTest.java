/*
 * Drives the registration and Pro login dialogs of ConnectActivity under Robolectric against a
 * BackendStub that accepts the token ACME-42, the number 0123456789 and the password pa55. Each
 * test starts from a reset process state and a freshly started stub whose URL is put in the system
 * property alcosystems.backend.url, which is cleared again after the test. Dialogs are reached as
 * the latest AlertDialog, filled with TestSupport.type and confirmed with pressPositive. Answers
 * that need the backend are awaited with waitFor, while format checks made on the phone are
 * asserted right after the press.
 */
package com.enterprise.alcosystems;

import static com.enterprise.alcosystems.TestSupport.pressPositive;
import static com.enterprise.alcosystems.TestSupport.type;
import static com.enterprise.alcosystems.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.enterprise.alcosystems.utility.ALSharedPreferences;
import com.enterprise.alcosystems.welcome.LoginViewPro;
import com.enterprise.alcosystems.welcome.WelcomeViewPro;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static final String TOKEN = "ACME-42";
    private static final String PHONE = "0123456789";

    private BackendStub mBackend;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        // Token, number and password given here are the only ones the tests treat as right; the
        // rejected token and the wrong password below rely on that.
        mBackend = new BackendStub(TOKEN, PHONE, "pa55", BackendStub.DEFAULT_HMAC_KEY);
        // start(0) returns the URL the stub listens at, and it is put in the property before any
        // activity is built.
        System.setProperty("alcosystems.backend.url", mBackend.start(0));
    }

    @After
    public void tearDown() {
        mBackend.stop();
        System.clearProperty("alcosystems.backend.url");
    }

    /**
     * Fills the token field of whichever AlertDialog was shown last and presses its positive
     * button; the same dialog instance is returned so later steps can check its phone fields.
     */
    private AlertDialog enterToken(String token) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.company_token_editText, token);
        pressPositive(dialog);
        return dialog;
    }

    /**
     * Polls until the newest toast shows the given string, needed where the toast only follows a
     * backend reply.
     */
    private static void waitForToast(Context context, int textId) {
        waitFor("toast " + context.getString(textId), () -> context.getString(textId).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newUserRegistersAndTheNumberIsRememberedOnTheNextStart() {
        // On a first start the registration dialog opens with the phone field hidden; it only
        // becomes visible after the backend accepts the token.
        ActivityController<ConnectActivity> first = Robolectric.buildActivity(ConnectActivity.class).setup();
        View phone = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText_phone);
        assertEquals(View.GONE, phone.getVisibility());
        AlertDialog dialog = enterToken(TOKEN);
        waitFor("the phone step", () -> phone.getVisibility() == View.VISIBLE);

        type(dialog, R.id.editText_phone, PHONE);
        type(dialog, R.id.editText_phone2, PHONE);
        pressPositive(dialog);

        // Matching numbers close the dialog and save the number; the raw preference value differs
        // from the number even when trimmed, while getLastPhoneNumber returns it as typed.
        assertFalse(dialog.isShowing());
        assertEquals(PHONE, ALSharedPreferences.getsInstance().getLastPhoneNumber());
        String stored = first.get().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getString("SaveLastPhoneNumber", null);
        assertNotEquals(PHONE, stored.trim());
        assertEquals(PHONE, ALApp.getInstance().getBlowSample().getTelephoneNumber());
        // Registration ends by starting the discovery screen for a result.
        assertEquals(BluetoothIBACDiscovery.class.getName(),
                shadowOf(first.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

        AlertDialog lastShown = ShadowAlertDialog.getLatestAlertDialog();
        first.pause().stop().destroy();
        // The sample's number is blanked so that the assertion after the second start proves it
        // was loaded again from the preferences.
        ALApp.getInstance().getBlowSample().setTelephoneNumber("");
        ConnectActivity second = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // assertSame shows that the second start opened no new dialog and went straight on to
        // discovery.
        assertSame(lastShown, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(PHONE, ALApp.getInstance().getBlowSample().getTelephoneNumber());
        assertEquals(BluetoothIBACDiscovery.class.getName(),
                shadowOf(second).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void rejectedTokenIsClearedAndThePhoneStepStaysHidden() {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        AlertDialog dialog = enterToken("WRONG");
        waitForToast(activity, R.string.error_company_token_invalid);

        // After the rejection no token is saved and the dialog stays on its token step, still
        // showing, so the user can try again.
        assertNull(ALSharedPreferences.getsInstance().getLastCompanyTokenBase64());
        assertEquals(View.GONE, dialog.findViewById(R.id.editText_phone).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.company_token_editText).getVisibility());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void invalidOrMismatchedNumbersAreNotSaved() {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        AlertDialog dialog = enterToken(TOKEN);
        waitFor("the phone step", () -> dialog.findViewById(R.id.editText_phone).getVisibility() == View.VISIBLE);

        // A number with a letter fails the format check on the phone, before any backend call, so
        // the toast is asserted without waiting.
        type(dialog, R.id.editText_phone, "01234x");
        type(dialog, R.id.editText_phone2, "01234x");
        pressPositive(dialog);
        assertEquals(activity.getString(R.string.error_phonenumbers_invalid), ShadowToast.getTextOfLatestToast());

        type(dialog, R.id.editText_phone, PHONE);
        // Numbers that differ in the last digit fail the match check; neither failure saves a
        // number or closes the dialog.
        type(dialog, R.id.editText_phone2, "0123456780");
        pressPositive(dialog);
        assertEquals(activity.getString(R.string.error_phonenumbers_donot_match), ShadowToast.getTextOfLatestToast());

        assertNull(ALSharedPreferences.getsInstance().getLastPhoneNumber());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void proLoginChecksTokenThenPhoneAndPassword() {
        // ENABLE_PRO is off in this flavor: open the Pro dialogs on the connect screen as it would
        ALSharedPreferences.getsInstance().setSaveLastPhoneNumber(PHONE);
        // The number is saved before the screen is built; enterToken below relies on the latest
        // dialog being the token dialog that WelcomeViewPro opens.
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // A two-element array holds what the anonymous callback reports, since a local the
        // callback writes to must be effectively final.
        String[] login = new String[2];
        new WelcomeViewPro(activity) {
            @Override
            public void onDataAvailable(String fileName) {
                new LoginViewPro(activity) {
                    @Override
                    public void onDataAvailable(String phoneNumber, String password) {
                        login[0] = phoneNumber;
                        login[1] = password;
                    }
                };
            }
        };
        // An accepted token closes the token dialog and opens the login dialog, recognised here by
        // its password field.
        AlertDialog tokenDialog = enterToken(TOKEN);
        waitFor("the login dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password_editText) != null);
        assertFalse(tokenDialog.isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        type(dialog, R.id.editText_phone, PHONE);
        // With the password empty the press fails with the password message; with a password but
        // "01 23" as number it fails the number check; both toasts appear at once, without a
        // backend call.
        pressPositive(dialog);
        assertEquals(activity.getString(R.string.pro_authentication_invalid_password), ShadowToast.getTextOfLatestToast());

        type(dialog, R.id.password_editText, "pa55");
        type(dialog, R.id.editText_phone, "01 23");
        pressPositive(dialog);
        assertEquals(activity.getString(R.string.error_phonenumbers_invalid), ShadowToast.getTextOfLatestToast());

        type(dialog, R.id.editText_phone, PHONE);
        type(dialog, R.id.password_editText, "wrong");
        pressPositive(dialog);
        // A wrong password reaches the backend; its rejection comes back as a toast and
        // onDataAvailable is not called.
        waitForToast(activity, R.string.pro_authentication_error);
        assertNull(login[0]);

        type(dialog, R.id.password_editText, "pa55");
        pressPositive(dialog);
        // The right password makes the dialog hand number and password to onDataAvailable and
        // close.
        waitFor("the login", () -> login[0] != null);
        assertEquals(PHONE, login[0]);
        assertEquals("pa55", login[1]);
        assertFalse(dialog.isShowing());
    }
}
