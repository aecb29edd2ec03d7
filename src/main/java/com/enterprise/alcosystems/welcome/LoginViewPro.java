/*
 * Shows a dialog that cannot be cancelled. It asks for a phone number and a password, checks both
 * on the device, and then sends them to a remote verify service. The constructor builds the dialog
 * and shows it at once. The positive button gets its handler only in the show listener, so a click
 * runs authorizeCredentials instead of closing the dialog. When the server accepts the login, the
 * class sets isAuthorized, closes the dialog and passes the typed phone number and password to the
 * subclass through onDataAvailable. When the request fails, a toast appears and the dialog stays
 * open, so the user can try again.
 */
package com.enterprise.alcosystems.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.enterprise.alcosystems.BuildConfig;
import com.enterprise.alcosystems.R;
import com.enterprise.alcosystems.service.retrofit_http.ALProVerifyPhonePasswordResponse;
import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.service.retrofit_http.ALSendPhonePasswordRequest;
import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.ALProgressCircleDialog;

import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class LoginViewPro {
    private Activity mActivity;
    private LayoutInflater mLayoutInflater;

    private View mWelcomeView;
    private EditText mEditTextPhone;
    private EditText mPasswordEditText;
    private TextView mWelcomePhoneNumberTextview;
    private TextView mWelcomePasswordTextview;
    private AlertDialog mUserInputDialog;

    private ALProgressCircleDialog mProgressCircleDialog;
    /**
     * Set only in the success callback and never cleared in this class, so once true it stays true
     * for this instance.
     */
    private boolean isAuthorized;
    /**
     * Both are copied from the text fields on every login attempt, before any check. They are
     * passed on unchanged once the server accepts them.
     */
    private String password;
    private String phoneNumber;

    public LoginViewPro(Activity activity) {
        mActivity = activity;
        mProgressCircleDialog = new ALProgressCircleDialog(mActivity);
        // The progress dialog cannot be cancelled, so the back key cannot close it while a request
        // is pending.
        mProgressCircleDialog.setCancelable(false);
        mLayoutInflater = mActivity.getLayoutInflater();
        // Inflated with no parent because setView on the dialog builder attaches it.
        mWelcomeView = this.mLayoutInflater.inflate(R.layout.pro_login_view, null);
        mWelcomePasswordTextview = mWelcomeView.findViewById(R.id.welcome_password_textview);
        mPasswordEditText = mWelcomeView.findViewById(R.id.password_editText);
        mWelcomePhoneNumberTextview = mWelcomeView.findViewById(R.id.welcome_phone_number_textview);
        mEditTextPhone = mWelcomeView.findViewById(R.id.editText_phone);
        // The button gets a null listener here. AlertDialog creates its buttons only when it is
        // shown, and a builder listener would close the dialog on every click, even when the input
        // fails its checks.
        mUserInputDialog = new AlertDialog.Builder(mActivity).setView(mWelcomeView).setCancelable(false).setPositiveButton(R.string.pro_authentication_login, null).create();
        mUserInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        authorizeCredentials();
                    }
                });
            }
        });
        // The dialog appears as soon as the object is built, so callers do not need to call show.
        show();
    }

    /**
     * Returns false and shows a toast when the input is null or empty, or when it holds any
     * character other than a digit or '+'. For example, "+4790000000" passes and "12-34" fails.
     */
    private boolean checkPhoneNumber(String enteredPhoneNumber) {
        if (!isValidPhoneNumber(enteredPhoneNumber)) {
            Toast.makeText(mActivity, mActivity.getString(R.string.error_phonenumbers_invalid), Toast.LENGTH_SHORT).show();
            ALLogging.d("isValidPhoneNumber: no");
            return false;
        }
        isValidDigits(enteredPhoneNumber);
        return true;
    }

    /**
     * Only emptiness is checked, so any non-empty text passes, even a single space.
     */
    private boolean checkPassword(String password) {
        if ((password == null) || (password.length() == 0)) {
            Toast.makeText(mActivity, mActivity.getString(R.string.pro_authentication_invalid_password), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void displayPhoneInput() {
        mWelcomePhoneNumberTextview.setVisibility(View.VISIBLE);
        mEditTextPhone.setVisibility(View.VISIBLE);
        mEditTextPhone.setFocusable(true);
        mEditTextPhone.setFocusableInTouchMode(true);
        mEditTextPhone.requestFocus();
    }

    private void hidePhoneInput() {
        mWelcomePhoneNumberTextview.setVisibility(View.GONE);
        mEditTextPhone.setVisibility(View.GONE);
    }

    private void displayPasswordInput() {
        mWelcomePasswordTextview.setVisibility(View.VISIBLE);
        mPasswordEditText.setVisibility(View.VISIBLE);
    }

    private void hidePasswordInput() {
        mWelcomePasswordTextview.setVisibility(View.GONE);
        mPasswordEditText.setVisibility(View.GONE);
    }

    /**
     * The password is checked before the phone number, so when both are invalid only the password
     * toast appears. The progress circle is shown only after both checks pass, so a check that
     * fails never leaves it on screen.
     */
    private void authorizeCredentials () {
        password = mPasswordEditText.getText().toString();
        phoneNumber = mEditTextPhone.getText().toString();
        if (!checkPassword(password)) {
            return;
        }
        if (!checkPhoneNumber(phoneNumber)) {
            return;
        }
        showProgressCircle();
        ALSendPhonePasswordRequest request = new ALSendPhonePasswordRequest();
        request.phoneNumber = phoneNumber;
        request.password = password;

        // Both callback paths dismiss the progress circle. Only the success path changes the
        // object's state.
        ALRestClient.getInstance().getProVerifyPhonePasswordService().doGet(request, new Callback<ALProVerifyPhonePasswordResponse>() {
            @Override
            public void success(ALProVerifyPhonePasswordResponse verifyTokenResponse, Response response) {
                ALLogging.d("getProVerifyPhonePasswordService success: " + response.getStatus());
                dismissProgressCircle();
                isAuthorized = true;
                Toast.makeText(mActivity, mActivity.getString(R.string.pro_authentication_success), Toast.LENGTH_SHORT).show();
                // This call must come after isAuthorized is set, because processAllDataHandling
                // does nothing while the flag is false.
                processAllDataHandling();
            }

            @Override
            public void failure(RetrofitError error) {
                ALLogging.d("getVerifyTokenService failure: " + error.getMessage());
                Response response = error.getResponse();
                // Only a response with status 401 gets the fixed message. A failure with no
                // response at all shows the error's own message, or its cause when it has none.
                if (response != null && response.getStatus() == 401) {
                    // Phone number or password rejected
                    Toast.makeText(mActivity, mActivity.getString(R.string.pro_authentication_error), Toast.LENGTH_SHORT).show();
                } else {
                    // If the error has no message, its cause is used instead. String.valueOf turns
                    // a missing cause into the text "null". replaceAll treats its first argument
                    // as a regular expression, so each dot matches any character.
                    String msg = String.valueOf(error.getMessage() != null ? error.getMessage() : error.getCause()).replaceAll(".azurewebsites.net", "");
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                }
                dismissProgressCircle();
            }
        });
    }
    /**
     * Accepts one or more digits or '+' characters in any position, so "12+34" and "+++" both
     * pass. Length is not checked here.
     */
    private boolean isValidPhoneNumber(String phoneNumber)
    {
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber))
            return false;
        else {
            return Pattern.compile("^[0-9+]+$")
                    .matcher(phoneNumber)
                    .matches();
        }
    }
    /**
     * True only for exactly PHONE_NUMBER_LENGTH characters. With 10, "0123456789" passes and
     * "+47012345678" (12 characters) fails.
     */
    private boolean isValidDigits(String phoneNumber) {
        return phoneNumber.length() == BuildConfig.PHONE_NUMBER_LENGTH;
    }

    /**
     * Returns false when the first character is '8' or '+'. An empty string makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private boolean isValidFirstDigit(String phoneNumber) {
        String firstNumber = phoneNumber.substring(0, 1);
        if (firstNumber.equals("8") || firstNumber.equals("+")) {
            return false;
        }
        return true;
    }

    /**
     * The isAuthorized guard means the subclass is called only after a successful reply. The
     * dialog is hidden before the callback runs.
     */
    private void processAllDataHandling() {
        if (isAuthorized) {
            hide();
            onDataAvailable(phoneNumber, password);
        }
    }

    /**
     * Receives the phone number and password exactly as they were typed, after the server accepted
     * them.
     */
    public abstract void onDataAvailable(String phoneNumber, String password);


    public void show() {
        if (mUserInputDialog.isShowing())
            return;

        mUserInputDialog.show();
    }

    /**
     * Calls cancel rather than dismiss, so any cancel listener also fires. setCancelable(false)
     * does not block this call. Does nothing when the dialog is not showing.
     */
    public void hide() {
        if (mUserInputDialog.isShowing()) {
            mUserInputDialog.cancel();
        }
    }

    public boolean getIsAuthorized() {
        return this.isAuthorized;
    }

    public boolean isShowing() {
        return mUserInputDialog.isShowing();
    }

    private void showProgressCircle() {
        // The isShowing check keeps repeated calls from showing the progress dialog again.
        if (mProgressCircleDialog != null && !mProgressCircleDialog.isShowing()) {
            mProgressCircleDialog.show();
        }
    }

    private void dismissProgressCircle() {
        if (mProgressCircleDialog != null && mProgressCircleDialog.isShowing()) {
            mProgressCircleDialog.dismiss();
        }
    }
}
