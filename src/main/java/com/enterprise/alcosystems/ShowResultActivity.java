/*
 * Shows the result of a breath sample and uploads it. onCreate takes the sample from the app
 * object, decodes its photo and builds a request from the sample's fields. It hands that request
 * to the send-result service while a progress dialog shows, and any failure posts an error alert
 * two seconds later through a shared Handler. The static instance records whether the screen is
 * alive; alertDialogShow checks it, and onDestroy clears it along with pending callbacks. The
 * alert's OK button closes this screen and the connect screen, and two text builders format the
 * sample for display.
 */
package com.enterprise.alcosystems;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.enterprise.alcosystems.model.SendResultRequest;
import com.enterprise.alcosystems.service.SendResultService;
import com.enterprise.alcosystems.service.ServiceFactory;
import com.enterprise.alcosystems.utility.ALDouble;
import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.AlcoholicValue;
import com.enterprise.alcosystems.utility.SessionUtils;
import com.enterprise.alcosystems.utility.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowResultActivity extends Activity {

	private static final String TAG = "IBAC ShowResultActivity";
	
	/**
	 * Created on the main thread during construction, so posted runnables run on the UI thread;
	 * onDestroy empties its queue.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * The alert currently shown, kept so that a second alert is not stacked on top of an open one.
	 */
	private AlertDialog mDialog = null;
	ProgressDialog	mProgressDialog = null;
	private BlowSample				mBlowSample;
	private Runnable				resultSentErrorRunnable;
	private Runnable				resultSentCompletedRunnable;
	
	/**
	 * Set in onCreate and cleared in onDestroy; isRunning reports whether it is non-null.
	 */
	static ShowResultActivity instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_result);
		Log.d(TAG, "onCreate()");

		instance = this;
		
		ImageView image = findViewById(R.id.mugshot);
		mBlowSample = ALApp.getInstance().getBlowSample();
		// Without a sample or its alcohol value there is nothing to send, so only a delayed
		// failure notice is scheduled, and no progress dialog is created.
		if (mBlowSample == null || mBlowSample.getAlcoholicValue() == null) {
			resultSentErrorRunnable = new Runnable() {
				public void run() {
					progressDialogOff();
					if (instance != null)
						alertDialogShow(instance.getString(R.string.notice), instance.getString(R.string.sampling_failed));
				}				
			};
			delayWithDialog(resultSentErrorRunnable);
		} else {			
			mProgressDialog = new ProgressDialog(this);

			// Becomes true only when the photo decodes and the request is handed to the service;
			// otherwise the error block below runs.
			boolean isSuccess = false;
            // get image path for procedure
			String imagePath = mBlowSample.getImagePath();
            Bitmap bm = null;
            // check if image exists
            if (imagePath != null && !imagePath.equals("")) {
                // decodeFile returns null when the file is missing or can't be decoded, which
                // leaves isSuccess false.
                bm = BitmapFactory.decodeFile(imagePath, null);

                // if image was decoded
                if (bm != null) {
                    isSuccess = true;
                }
            }
			
			if (isSuccess) {
                // update result bitmap
				image.setImageBitmap(ALApp.getInstance().getDisplayResultBitmap());
                // show progress bar while communicating with server
				if (sendResultToServer(bm)) {
					progressDialogOn(getResources().getString(R.string.sending_results));
				} else {
					// A failed hand-off sends the flow into the error block below, with no
					// progress dialog shown.
					isSuccess = false;
				}
			}							
			
			if (!isSuccess) {
				resultSentErrorRunnable = new Runnable() {		
					public void run() {
						progressDialogOff();
						alertDialogShow(instance.getString(R.string.info_upload_fail_1), instance.getString(R.string.error_sending_data));
					}				
				};
				delayWithDialog(resultSentErrorRunnable);
			}	
		}
	}
	
	private void delayWithDialog(Runnable runnable) {
		// The error alert appears 2000 ms after it is posted; onDestroy drops it if the screen
		// closes first.
		mHandler.postDelayed(runnable, 2000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// Delayed alerts need this screen, so they are dropped with it.
		mHandler.removeCallbacksAndMessages(null);
		// A null instance makes isRunning false, so alert runnables that are still queued return
		// without showing anything.
		instance = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Leaving the screen stops GPS handling in the connect screen, but only when that screen
		// reports it is still running.
		if (ConnectActivity.isRunning()) {
			ConnectActivity.getInstance().stopGPSHandling();
		}
	}
	
	/**
	 * Returns the tracked instance; when none is set, it constructs one and stores it, so later
	 * calls return that object.
	 */
	public static ShowResultActivity getInstance() {
		if (instance == null)
			instance = new ShowResultActivity();
		return instance;
	}
	
	public static boolean isRunning() {
		Log.d(TAG, "isRunning(): " + instance);
		return instance == null ? false : true;
	}
	
	/**
	 * mProgressDialog must already exist, and it is created only on the onCreate branch that has a
	 * valid sample.
	 */
	public void progressDialogOn(final String message) {
		runOnUiThread(new Runnable() {
            public void run() {
				mProgressDialog.setMessage(message);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
            }
		});
	}
	
	public void progressDialogOff() {
		runOnUiThread(new Runnable() {
            public void run() {
            	// The null check covers the no-sample path, where the progress dialog was never
            	// created.
            	if (mProgressDialog != null) {
    				mProgressDialog.dismiss();
            	}
            }
		});
	}

	public void alertDialogShow(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
            public void run() {
				
				Log.d(TAG, "alertDialogShow(): " + title + ", " + message);
				try {
					// Returns without showing anything once onDestroy has cleared the instance.
					if (!isRunning()) {
						return;
					}
					
	        		// Only one alert is shown at a time; calls made while it is open are dropped.
	        		if (mDialog != null && mDialog.isShowing()) {
	        			return;
	        		}
	    			AlertDialog.Builder builder = new AlertDialog.Builder(ShowResultActivity.this);
	    			builder.setTitle(title)
	    			.setIcon(R.drawable.info_logo)
	    			.setMessage(message)
	    			.setCancelable(false)
	    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					dialog.dismiss();

							// OK ends this screen first, then the connect screen.
							ShowResultActivity.this.finish();
                            ConnectActivity.getInstance().finish();
	    				}					
	    			});
	    			mDialog = builder.create();
	    			mDialog.show();
				} catch (Exception e) {
					// Failures while building or showing the dialog are logged, not rethrown.
					ALLogging.e("alertDialogShow Exception:\n", e);
				}
            }
		});
	}
	
	/**
	 * Returns true as soon as executeSendResultRequest returns without throwing, so true means
	 * only that the request was handed off.
	 */
	private boolean sendResultToServer(Bitmap bm) {
		boolean isSuccess = false;
		SendResultService sendResultService = ServiceFactory.getSendResultService();
		SendResultRequest request = new SendResultRequest();
		request.setTextBluetoothAddress(mBlowSample.getMacAddress());
		request.setTextPhoneNumber(mBlowSample.getTelephoneNumber());
		request.setFloatAlcoholResult(Float.parseFloat(mBlowSample.getSampleValue()));
		String locationCoordinatesLat = mBlowSample.getLocationCoordinatesLat();
		String locationCoordinatesLong = mBlowSample.getLocationCoordinatesLong();
		String locationAccuracy = mBlowSample.getLocationAccuracy();

		// Empty or null location fields leave latitude, longitude and accuracy at 0.
		double lat = 0;
		double longi = 0;
		float accuracy = 0;
		
		if (!TextUtils.isEmpty(locationCoordinatesLat)) {
			lat = ALDouble.parseDouble(locationCoordinatesLat);
		}
		
		if (!TextUtils.isEmpty(locationCoordinatesLong)) {
			longi = ALDouble.parseDouble(locationCoordinatesLong);
		}
		
		if (!TextUtils.isEmpty(locationAccuracy)) {
			accuracy = Float.parseFloat(locationAccuracy);
		}
				
		request.setDoubleLatitude(lat);
		request.setDoubleLongitude(longi);
		request.setFloatAccuracy(accuracy);
		request.setBitmapPhoto(bm);
		request.setTextUTCTimestamp(mBlowSample.getTimeStamp());
		request.setTextAppVersion(BuildConfig.VERSION_NAME);

        String ibacVersion;
        // When the connect screen reports a version 1.5 device, "1.5" is sent in place of the
        // session's version string.
        if (!ConnectActivity.getInstance().isIBACVersion_V1_5()) {
            ibacVersion = Session.IBAC_VERSION;
        } else {
        	//hardcode ibac version to be 1.5
        	ibacVersion = "1.5";
        }

        request.setTextIBACVersion(ibacVersion);
		request.setTextMobileVersion("Android " + android.os.Build.VERSION.RELEASE);
		request.setCalibrationBlowingsLeft(SessionUtils.getCalibrationBlowingsLeft());

		// The same version 1.5 check sends a fixed 360 days left in place of the value computed
		// from the session.
		if (!ConnectActivity.getInstance().isIBACVersion_V1_5()) {
			request.setCalibrationDaysLeft(SessionUtils.getCalibrationDaysLeft());
		} else {
			//hardcode SetCalibrationDaysLeft to be 360
			request.setCalibrationDaysLeft(360);
		}

		// Any exception from the service is logged and yields false, which sends onCreate to the
		// delayed error alert.
		try {
			sendResultService.executeSendResultRequest(request, this);
			isSuccess = true;
		} catch (Exception e) {
			ALLogging.e("sendResultToServer Exception:\n", e);
		}
				
		return isSuccess;
	}

    /**
     * Builds the value with its short unit. For WAITING_TO_GET_SOBER it adds the sober time and,
     * in parentheses, the period left; for YOU_ARE_SOBER it adds a sober line. A closing
     * upload-success line always follows.
     */
    public String getSuccessResultDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append(getString(R.string.result_alcohol_concentration)).append("\n");
        sb.append(mBlowSample.getSampleValueStringWithLocaleShortUnit()).append("\n").append("\n");
        // Other statuses add no sober line.
        switch(mBlowSample.getAlcoholicValue().getSoberStatus()) {
            case AlcoholicValue.WAITING_TO_GET_SOBER:
                long timeOfSoberMillis = mBlowSample.getAlcoholicValue().getTimeToSober();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The sober time is now plus getTimeToSober, in the default time zone; for
                // example, 5400000 ms at 12:00:00 gives 13:30:00 on the same day.
                String datestring = simpleDateFormat.format(new Date(System.currentTimeMillis() + timeOfSoberMillis));
                sb.append(getString(R.string.result_getting_fully_sober)).append("\n");
                sb.append(datestring).append("\n");
                sb.append("(");
                sb.append(TimeFormatter.getPeriodLeft(timeOfSoberMillis));
                sb.append(")");
                break;
            case AlcoholicValue.YOU_ARE_SOBER:
                sb.append(getString(R.string.result_you_are_sober));
                break;
        }
        sb.append("\n").append("\n").append(getString(R.string.info_upload_success_2));
        return sb.toString();
    }

    /**
     * Get value according to user configuration
     * @param displayUnit display unit selected by user
     * @return Blood alcohol level according to user configuration
     */
    public String getSuccessResultDetailsByUserConfiguration(int displayUnit) {
        // Unlike getSuccessResultDetails, this adds no sober status. It gives the value in the
        // chosen display unit, followed by the thank-you and exit-prompt lines.
        StringBuffer sb = new StringBuffer();

        sb.append(mBlowSample.getSampleValueStringWithLocaleShortUnitByUserConfiguration(displayUnit)).append("\n").append("\n");
        sb.append(getString(R.string.thank_you_for_the_test)).append("\n").append("\n");
        sb.append(getString(R.string.press_home_button_to_exit));

        return sb.toString();
    }
}
