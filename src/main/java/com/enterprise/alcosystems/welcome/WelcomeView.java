/*
 * Runs a setup dialog in two steps. First the user enters a company token, which is saved in
 * encoded form just before a call to the remote verify service. Then the user enters a phone
 * number twice. mIsValidCompanyToken decides which step the positive button serves. A successful
 * token reply sets that flag and swaps the token fields for the phone fields. A failed reply
 * clears the saved token, resets the REST client and shows the token fields again. Once both phone
 * entries are valid and equal, the number is saved in shared preferences, the dialog closes and
 * the subclass receives the saved number through onDataAvailable.
 */
package com.enterprise.alcosystems.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.enterprise.alcosystems.BuildConfig;
import com.enterprise.alcosystems.R;
import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.service.retrofit_http.ALVerifyTokenResponse;
import com.enterprise.alcosystems.utility.ALBase64;
import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.ALProgressCircleDialog;
import com.enterprise.alcosystems.utility.ALSharedPreferences;

import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class WelcomeView {
    private Activity mActivity;
    private LayoutInflater mLayoutInflater;

    private View mWelcomeView;
    private TextView mWelcomeCompanyTokenTextview;
    private EditText mCompanyTokenEditText;
    private TextView mWelcomePhoneNumberTextview;
    private EditText mEditTextPhone;
    private EditText mEditTextPhoneRepeat;
    private AlertDialog mUserInputDialog;

    /**
     * False until a token reply succeeds, and set back to false by any failed reply. The positive
     * button uses it to pick the token step or the phone step.
     */
    private boolean mIsValidCompanyToken;
    private ALProgressCircleDialog mProgressCircleDialog;

    public WelcomeView(Activity activity) {
        mActivity = activity;
        mProgressCircleDialog = new ALProgressCircleDialog(mActivity);
        mProgressCircleDialog.setCancelable(false);
        mLayoutInflater = mActivity.getLayoutInflater();
        mWelcomeView = mLayoutInflater.inflate(R.layout.welcome_view, null);
        mWelcomeCompanyTokenTextview = mWelcomeView.findViewById(R.id.welcome_company_token_textview);
        mCompanyTokenEditText = mWelcomeView.findViewById(R.id.company_token_editText);
        mWelcomePhoneNumberTextview = mWelcomeView.findViewById(R.id.welcome_phone_number_textview);
        mEditTextPhone = mWelcomeView.findViewById(R.id.editText_phone);
        mEditTextPhoneRepeat = mWelcomeView.findViewById(R.id.editText_phone2);
        // Phone input stays hidden until the company token is verified
        hidePhoneInput();
        // The button gets a null listener because its real handler is set in onShow. A builder
        // listener would close the dialog on every click, even when a check fails.
        mUserInputDialog = new AlertDialog.Builder(mActivity).setView(mWelcomeView).setCancelable(false).setPositiveButton(R.string.button_ok, null).create();
        mUserInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The two keyboard Done listeners skip this switch: the token field always
                        // runs the token check, and the repeat phone field always runs the phone
                        // check.
                        if (mIsValidCompanyToken)
                            checkAndSavePhoneNumber();
                        else {
                            checkAndSaveCompanyToken();
                        }
                    }
                });
            }
        });

        // Only IME_ACTION_DONE is consumed here. Other actions return false, so the keyboard's
        // default handling still runs.
        mCompanyTokenEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAndSaveCompanyToken();
                    return true;
                }
                return false;
            }
        });

        // Done on the second phone field submits the phone step, whatever the current value of
        // mIsValidCompanyToken.
        mEditTextPhoneRepeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAndSavePhoneNumber();
                    return true;
                }
                return false;
            }
        });

        show();
    }

    /**
     * Both entries must pass isValidPhoneNumber and match exactly as strings, so "123" and "0123"
     * count as different. Each kind of failure shows its own toast, then logs and saves null as
     * the last phone number.
     */
    private void checkAndSavePhoneNumber() {
        String phoneNumber = mEditTextPhone.getText().toString();
        String phoneNumberRepeat = mEditTextPhoneRepeat.getText().toString();
        if (isValidPhoneNumber(phoneNumber) && isValidPhoneNumber(phoneNumberRepeat)) {
            if(phoneNumber.equals(phoneNumberRepeat)) {
                isValidDigits(phoneNumber, phoneNumberRepeat);
                ALLogging.d("isValidPhoneNumber: yes");
                // This must run before processAllDataHandling, which passes on the value read back
                // from preferences rather than this local string.
                ALSharedPreferences.getsInstance().setSaveLastPhoneNumber(phoneNumber);
                processAllDataHandling();
                // The early return keeps the success path from reaching the code below, which
                // saves null.
                return;
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.error_phonenumbers_donot_match), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.error_phonenumbers_invalid), Toast.LENGTH_SHORT).show();
        }
        ALLogging.d("isValidPhoneNumber: no");
        ALSharedPreferences.getsInstance().setSaveLastPhoneNumber(null);
    }


    /**
     * Moves focus to the first phone field so the keyboard input starts there.
     */
    private void displayPhoneInput() {
        mWelcomePhoneNumberTextview.setVisibility(View.VISIBLE);
        mEditTextPhone.setVisibility(View.VISIBLE);
        mEditTextPhoneRepeat.setVisibility(View.VISIBLE);
        mEditTextPhone.setFocusable(true);
        mEditTextPhone.setFocusableInTouchMode(true);
        mEditTextPhone.requestFocus();
    }

    private void hidePhoneInput() {
        mWelcomePhoneNumberTextview.setVisibility(View.GONE);
        mEditTextPhone.setVisibility(View.GONE);
        mEditTextPhoneRepeat.setVisibility(View.GONE);
    }

    private void displayCompanyTokenInput() {
        mWelcomeCompanyTokenTextview.setVisibility(View.VISIBLE);
        mCompanyTokenEditText.setVisibility(View.VISIBLE);
    }

    private void hideCompanyTokenInput() {
        mWelcomeCompanyTokenTextview.setVisibility(View.GONE);
        mCompanyTokenEditText.setVisibility(View.GONE);
    }

    /**
     * An empty token is not rejected on the device; it goes through the same save and verify call.
     * The encoded token is saved before the request and set back to null on failure.
     */
    private void checkAndSaveCompanyToken() {
        String companyToken = mCompanyTokenEditText.getText().toString();
        showProgressCircle();
        ALSharedPreferences.getsInstance().saveLastCompanyTokenBase64(ALBase64.encryptBASE64(companyToken));
        ALRestClient.getInstance().getVerifyTokenService().doGet(new Callback<ALVerifyTokenResponse>() {
            @Override
            public void success(ALVerifyTokenResponse verifyTokenResponse, Response response) {
                ALLogging.d("getVerifyTokenService success: " + response.getStatus());
                // The dialog stays open after success. Only its fields switch from the token step
                // to the phone step.
                displayPhoneInput();
                mIsValidCompanyToken = true;
                hideCompanyTokenInput();
                dismissProgressCircle();
            }

            @Override
            public void failure(RetrofitError error) {
                ALLogging.d("getVerifyTokenService failure: " + error.getMessage());
                ALSharedPreferences.getsInstance().saveLastCompanyTokenBase64(null);
                // Runs on every failure, before the fields switch back to the token step.
                ALRestClient.reset();
                hidePhoneInput();
                mIsValidCompanyToken = false;
                displayCompanyTokenInput();
                Response response = error.getResponse();
                // Only status 401 gets the fixed message. A failure with no response shows the
                // error's own text, or its cause when it has none.
                if (response != null && response.getStatus() == 401) {
                    // Company token  is invalid
                    Toast.makeText(mActivity, mActivity.getString(R.string.error_company_token_invalid), Toast.LENGTH_SHORT).show();
                } else {
                    // If the error has no message, the cause's string form is used, or "null" when
                    // there is no cause. The first argument to replaceAll is a regular expression,
                    // so each dot matches any character.
                    String msg = String.valueOf(error.getMessage() != null ? error.getMessage() : error.getCause()).replaceAll(".azurewebsites.net", "");
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                }
                dismissProgressCircle();
            }
        });
    }

    /**
     * Accepts one or more digits or '+' characters in any position. Length is not checked here.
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
     * True only when both strings are exactly PHONE_NUMBER_LENGTH characters long.
     */
    private boolean isValidDigits(String phoneNumber, String phoneNumberRepeat) {
        return phoneNumber.length() == BuildConfig.PHONE_NUMBER_LENGTH && phoneNumberRepeat.length() == BuildConfig.PHONE_NUMBER_LENGTH;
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
     * Hides the dialog first, then passes the number from preferences that checkAndSavePhoneNumber
     * has just saved.
     */
    private void processAllDataHandling() {
        hide();
        onDataAvailable(ALSharedPreferences.getsInstance().getLastPhoneNumber());
    }

    public abstract void onDataAvailable(String phoneNumber);


    public void show() {
        if (mUserInputDialog.isShowing())
            return;

        mUserInputDialog.show();
    }

    /**
     * Uses cancel, which setCancelable(false) does not block, so any cancel listener fires as
     * well.
     */
    public void hide() {
        if (mUserInputDialog.isShowing()) {
            mUserInputDialog.cancel();
        }
    }

    public boolean isShowing() {
        return mUserInputDialog.isShowing();
    }

    /**
     * Shown only when not already showing, so repeated calls do not stack it.
     */
    private void showProgressCircle() {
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
