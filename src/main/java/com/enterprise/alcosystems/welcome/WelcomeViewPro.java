/*
 * Shows a dialog with one step that asks only for a company token, saves it in encoded form and
 * checks it with a remote verify service. Both the positive button and the keyboard Done action
 * start the check. When the check succeeds, the dialog closes and the subclass's onDataAvailable
 * is called with null. When it fails, the saved token is cleared, the REST client is reset, and a
 * toast explains the error while the dialog stays open for another try.
 */
package com.enterprise.alcosystems.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.enterprise.alcosystems.R;
import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.service.retrofit_http.ALVerifyTokenResponse;
import com.enterprise.alcosystems.utility.ALBase64;
import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.ALProgressCircleDialog;
import com.enterprise.alcosystems.utility.ALSharedPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class WelcomeViewPro {
    private Activity mActivity;
    private LayoutInflater mLayoutInflater;

    private View mWelcomeView;
    private TextView mWelcomeCompanyTokenTextview;
    private EditText mCompanyTokenEditText;
    private AlertDialog mUserInputDialog;

    private boolean mIsValidCompanyToken;
    private ALProgressCircleDialog mProgressCircleDialog;
    private EditText mEditTextPhone;
    private EditText mEditTextPhoneRepeat;
    private TextView mWelcomePhoneNumberTextview;

    public WelcomeViewPro(Activity activity) {
        mActivity = activity;
        mProgressCircleDialog = new ALProgressCircleDialog(mActivity);
        mProgressCircleDialog.setCancelable(false);
        mLayoutInflater = mActivity.getLayoutInflater();
        // Only the token label and token field are looked up in this layout.
        mWelcomeView = mLayoutInflater.inflate(R.layout.welcome_view_pro, null);
        mWelcomeCompanyTokenTextview = mWelcomeView.findViewById(R.id.welcome_company_token_textview);
        mCompanyTokenEditText = mWelcomeView.findViewById(R.id.company_token_editText);
        // The button gets a null listener because its handler is attached in onShow. That way a
        // click runs the check instead of closing the dialog.
        mUserInputDialog = new AlertDialog.Builder(mActivity).setView(mWelcomeView).setCancelable(false).setPositiveButton(R.string.button_ok, null).create();
        mUserInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkAndSaveCompanyToken();
                    }
                });
            }
        });

        // Only IME_ACTION_DONE starts the check. Other editor actions return false, so the default
        // handling still runs.
        mCompanyTokenEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAndSaveCompanyToken();
                    return true;
                }
                return false;
            }
        });

        show();
    }

    /**
     * An empty token is not rejected on the device. It is encoded, saved and followed by the
     * verify call like any other input.
     */
    private void checkAndSaveCompanyToken() {
        String companyToken = mCompanyTokenEditText.getText().toString();
        showProgressCircle();
        ALSharedPreferences.getsInstance().saveLastCompanyTokenBase64(ALBase64.encryptBASE64(companyToken));
        ALRestClient.getInstance().getVerifyTokenService().doGet(new Callback<ALVerifyTokenResponse>() {
            @Override
            public void success(ALVerifyTokenResponse verifyTokenResponse, Response response) {
                ALLogging.d("getVerifyTokenService success: " + response.getStatus());
                mIsValidCompanyToken = true;
                // The progress circle is dismissed before the dialog is hidden and the subclass is
                // called.
                dismissProgressCircle();
                processAllDataHandling();
            }

            @Override
            public void failure(RetrofitError error) {
                ALLogging.d("getVerifyTokenService failure: " + error.getMessage());
                ALSharedPreferences.getsInstance().saveLastCompanyTokenBase64(null);
                // Runs on every failure, after the saved token is cleared.
                ALRestClient.reset();
                mIsValidCompanyToken = false;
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
     * Always passes null, because this dialog collects no value to hand on.
     */
    private void processAllDataHandling() {
        hide();
        onDataAvailable(null);
    }

    public abstract void onDataAvailable(String fileName);


    public void show() {
        if (mUserInputDialog.isShowing())
            return;

        mUserInputDialog.show();
    }

    /**
     * Uses cancel, which setCancelable(false) does not block. Does nothing when the dialog is
     * already hidden.
     */
    public void hide() {
        if (mUserInputDialog.isShowing()) {
            mUserInputDialog.cancel();
        }
    }

    public boolean isShowing() {
        return mUserInputDialog.isShowing();
    }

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
