/*
 * Android service that queues result uploads as JSON strings, saves the queue to a private file
 * and retries sending from a background thread every 30 seconds. Requests arrive through start
 * intents (the "request_data" extra) or doPost, go into requestSet and are written to disk at
 * once. The polling thread calls update, which posts each queued request with Retrofit. A success
 * whose response code passes the HMAC check removes the request, while a failure or mismatch
 * raises its count. Polling ends and the service stops itself when the queue is empty, when
 * ConnectActivity is not running, or when a request reaches ten attempts.
 */
package com.enterprise.alcosystems.alco_enterprise;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.enterprise.alcosystems.ALApp;
import com.enterprise.alcosystems.BackendHTTPServiceContainer;
import com.enterprise.alcosystems.BuildConfig;
import com.enterprise.alcosystems.ConnectActivity;
import com.enterprise.alcosystems.R;
import com.enterprise.alcosystems.Session;
import com.enterprise.alcosystems.ShowResultActivity;
import com.enterprise.alcosystems.service.https.HttpsHmac;
import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.service.retrofit_http.ALSendResultRequest;
import com.enterprise.alcosystems.service.retrofit_http.ALSendResultResponse;
import com.enterprise.alcosystems.utility.ALLogging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BackendHTTPService extends BackendHTTPServiceContainer {

	private static final String TAG = "BackendHTTPService";

	/**
	 * Shared by the polling thread, the callbacks and the start paths, and guarded by its own
	 * monitor. Request does not override equals or hashCode, so entries match by identity: two
	 * requests with equal data are both kept, and removal needs the same instance.
	 */
	private final HashSet<Request> requestSet = new HashSet<Request>(32);
	private final IBinder mBinder = new BackendBinder();

	/**
	 * True while a polling thread should run. initRunnable sets it, stopService and onDestroy
	 * clear it, and the loop checks it before each pass.
	 */
	private final AtomicBoolean mThreadEnabled = new AtomicBoolean(false);
	private static final long UPDATE_INTERVAL = 1000 * 30;
	/**
	 * A request whose count has reached 10 is no longer posted. update reports the failure and
	 * stops the service instead.
	 */
	private static final int SEND_MAX_COUNT_SIZE = 10;

	private static final String REQUEST_ARRAY = "REQUEST";

	/**
	 * One queued upload: data is the JSON text sent to the server, and count is the number of
	 * failed or rejected attempts so far.
	 */
	public static class Request {
		public String data;
		public transient int count = 0; // default 0...
	}

	/**
	 * Rewrites the whole file on each call. Layout: one size int, then for each request the data
	 * object and one count byte.
	 */
	private void saveObjectsToDisk() {
		try {
			final FileOutputStream fos = openFileOutput(BuildConfig.LOCAL_FILE_NAME,
					MODE_PRIVATE);
			final ObjectOutputStream os = new ObjectOutputStream(fos);
			// write(int) keeps only the low 8 bits, so the count is stored in the range 0..255.
			os.writeInt(requestSet.size());
			for (Request request : requestSet) {
				os.writeObject(request.data);
				os.write(request.count);
			}
			// Closing the object stream pushes its buffered bytes into fos before fos is flushed
			// and closed.
			os.close();
			fos.flush();
			fos.close();
		} catch (final IOException e) {
			// Write errors are only logged, and the in-memory queue is left as it was.
			ALLogging.e("saveObjectsToDisk Exception:\n", e);
		}
	}

	/**
	 * Replaces requestSet with the file's contents, reading back the layout saveObjectsToDisk
	 * writes, with read() giving the count byte as 0..255. If the file does not exist yet, the set
	 * is untouched and an info line is logged. Any other error is logged and keeps whatever
	 * entries were added before it.
	 */
	private void readObjectsFromDisk(final Context c) {
		Log.d(TAG, "Loading objects from disk");
		try (FileInputStream in = openFileInput(BuildConfig.LOCAL_FILE_NAME);
			ObjectInputStream is = new ObjectInputStream(in)) {

			int size = is.readInt();

			synchronized (requestSet) {
				requestSet.clear();
				for (int i = 0; i < size; ++i) {
					Request request = new Request();
					request.data = (String) is.readObject();
					request.count = is.read();
					requestSet.add(request);
				}
			}

		} catch (FileNotFoundException e) {
			ALLogging.i("readObjectsFromDisk Exception:\n" + e.toString());
		} catch (Exception e) {
			ALLogging.e("readObjectsFromDisk Exception:\n", e);
		}

	}

	/**
	 * Reads the size under the lock. Bound clients reach it through BackendBinder.getService().
	 */
	public int getRequestCount() {
		int size;
		synchronized (requestSet) {
			size = requestSet.size();
			Log.d(TAG, "getRequestCount() -> " + size);
		}
		return size;
	}

	@Override
   public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	@Override
   public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");

		Session.isFullyExit = false;

		// Order matters here. The saved queue is loaded first, then initDataSendCount resets every
		// loaded count to 0 and rewrites the file, so each service start gives every request a
		// fresh ten attempts.
		readObjectsFromDisk(this);
		initDataSendCount();
	}

	@Override
   public void onDestroy() {
		super.onDestroy();
		mThreadEnabled.set(false);

		Log.d(TAG, "on destroy");

		// Unless Session.isKeepRunning was set, the whole process is killed. If the process
		// survives, the flag is reset so it covers only this one destroy.
		if (!Session.isKeepRunning) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		Session.isKeepRunning = false;
	}

	@Override
   public void onStart(final Intent intent, final int startId) {
		Log.d(TAG, "onStart");
		handleIntent(intent);

		// Cancel any open notifications
      final NotificationManager notif = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notif.cancel(10001);

		// initRunnable returns at once while a polling thread is enabled, so repeated starts add
		// no threads.
		initRunnable();
	}

	@Override
   public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		Log.d(TAG, "onStartCommand");

		handleIntent(intent);

		initRunnable();
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * A null intent, as on a sticky restart, or one without extras queues nothing. Otherwise the
	 * "request_data" string is queued as is, and it is null when the extra is absent.
	 */
	private void handleIntent(final Intent intent) {
		if (intent == null)
			return;
		final Bundle bundle = intent.getExtras();
		if (bundle == null)
			return;

		Log.d(TAG, "getString");
		final String data = bundle.getString("request_data");
		Log.d(TAG, "doPost");
		doPost(data);
	}

	/**
	 * Queues a new request with zero attempts and saves the queue at once, so the request survives
	 * a restart before it is sent.
	 */
	public void doPost(final String data) {
		final Request request = new Request();
		request.data = data;
		request.count = 0; // just for safety
		saveObject(request);
	}

	/**
	 * Adding an instance already in the set leaves the set unchanged, but the file is still
	 * rewritten. saveAndAddOne relies on this to save a raised count.
	 */
	private void saveObject(final Request request) {
		synchronized (requestSet) {
			requestSet.add(request);
		}

		saveObjectsToDisk();
	}

	private void initRunnable() {

		Log.d(TAG, "initRunnable");
		if (mThreadEnabled.get())
			return;
		mThreadEnabled.set(true);

		// Each pass runs update and then sleeps 30 s. After stopService clears the flag, the
		// thread ends once its current sleep is over.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "run()");
				while (mThreadEnabled.get()) {
					Log.d(TAG, "update()");
					BackendHTTPService.this.update();
					try {
						Thread.sleep(UPDATE_INTERVAL);
					} catch (final InterruptedException ex) {
						Log.d(TAG, "InterruptedException");
					}
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Clears the flag so the polling loop ends, and asks Android to stop this service.
	 */
	private void stopService() {
		Log.d(TAG, "stop");
		mThreadEnabled.set(false);
		stopSelf();
	}

	/**
	 * only call this method in the background thread to achieve HttpConnection
	 */
	private void update() {

		final int size = requestSet.size();

		Log.d(TAG, String.format("HTTP Pool Size: %d", size));

		// With nothing to send, or with ConnectActivity not running, the service stops without
		// posting anything.
		if (size < 1 || !ConnectActivity.isRunning()) {
			stopService();
			return;
		}

		// The loop walks a snapshot, so callbacks and new requests can change requestSet during it
		// without a ConcurrentModificationException.
		HashSet<Request> requestsCopy;
		synchronized (requestSet) {
			requestsCopy = (HashSet<Request>) requestSet.clone();
		}

		for (final Request request : requestsCopy) {

			if (request == null)
				continue;

			// Example: after ten failures count is 10, so on the next pass this request shows the
			// upload-error dialog and stops the service. The loop still posts the other requests
			// in this pass.
			if (request.count >= SEND_MAX_COUNT_SIZE) {
				if (ShowResultActivity.isRunning()) {
					ShowResultActivity.getInstance().progressDialogOff();
					ShowResultActivity
					.getInstance()
					.alertDialogShow(
							getString(R.string.info_upload_fail_1),
							getString(R.string.error_sending_data));
				}

				stopService();
				continue;
			}

			final Gson gson = new Gson();
			final Type sendResultRequest = new TypeToken<ALSendResultRequest>() {
			}.getType();

			// Gson parses data into the request body. The post is asynchronous, and its outcome
			// arrives later in one of the callbacks below.
			final ALSendResultRequest alSendResultRequest = gson.fromJson(
					request.data, sendResultRequest);

			ALRestClient
			.getInstance()
			.getSendResultByTokenService()
			.doPost(alSendResultRequest,
					new Callback<ALSendResultResponse>() {

				@Override
				public void failure(final RetrofitError error) {
					Log.d(TAG,
							"getSendResultByTokenService failure: "
									+ error.getMessage());
					// On a network or HTTP failure the count goes up by one and the queue is
					// saved.
					saveAndAddOne(request);
				}

				@Override
				public void success(
						final ALSendResultResponse result,
						final Response response) {
					Log.d(TAG,
							"getSendResultByTokenService success: "
									+ response.getStatus());
					final String incommingData = result.getResponseCode();
					checkAndDeleteMessage(request, incommingData);
				}
			});
		}

		// Checked right after the posts are issued. Requests that callbacks remove later are seen
		// on the next pass.
		if (requestSet.size() < 1) {
			stopService();
		}
	}

	/**
	 * Builds the string to verify from the request's own JSON as MACAddress, Lat and Long joined
	 * together. For example, {"MACAddress":"AA","Lat":"1.5","Long":"2.5"} gives "AA1.52.5".
	 * HttpsHmac.checkIncommingData compares it with the server's response code: a match removes
	 * the request, and anything else counts as a failed attempt.
	 */
	private void checkAndDeleteMessage(Request request, String incommingData) {
		Log.d(TAG, "checkAndDeleteMessage: " + incommingData);
		String hmac = String.format("%s%s%s",
				getBluetoothAddress(request.data),
				getPositionLatitude(request.data),
				getPositionLongitude(request.data));
		Log.d(TAG, "hmac: " + hmac);

		boolean responseWasValid = HttpsHmac.checkIncommingData("HMAC_KEY_PLACEHOLDER", hmac, incommingData);
		if (responseWasValid) {
			Log.d(TAG, "Response was valid");
			removeRequest(request);

		} else {
			Log.d(TAG, "Response was invalid");
			saveAndAddOne(request);
		}
	}

	/**
	 * Removes the instance under the lock and updates ShowResultActivity if it is running. It
	 * shows the detailed result when ALApp asks for it and the generic success text otherwise,
	 * then rewrites the file.
	 */
	private void removeRequest(final Request request) {
		synchronized (requestSet) {
			if (!requestSet.remove(request)) {
				Log.e(TAG, "Wasn't able to remove request.");
			}

			if (ShowResultActivity.isRunning()) {
				Log.d(TAG, "Removed request");
				ShowResultActivity.getInstance().progressDialogOff();

				if (ALApp.getInstance().mIsNeedShowingAlcoholResult) {
					String successCont = ShowResultActivity
							.getInstance()
							.getSuccessResultDetailsByUserConfiguration(
									ALApp.getInstance().mDisplayUnit);
					ShowResultActivity.getInstance().alertDialogShow(
							getString(R.string.info_upload_success_1),
							successCont);
				} else {
					ShowResultActivity
							.getInstance()
							.alertDialogShow(
									getString(R.string.info_upload_success_1),
									getString(R.string.info_upload_success_2));
				}
			}
		}
		saveObjectsToDisk();
	}

	/**
	 * Raises the attempt count, saves it through saveObject and shows the upload-failed dialog if
	 * ShowResultActivity is running.
	 */
	private void saveAndAddOne(Request request) {
		request.count += 1;
		saveObject(request);

		if (ShowResultActivity.isRunning()) {
			ShowResultActivity.getInstance().progressDialogOff();
			ShowResultActivity.getInstance().alertDialogShow(
					getString(R.string.info_upload_fail_1),
					getString(R.string.info_upload_fail_2));
		}

	}

	/**
	 * Returns "" when data is not valid JSON or has no MACAddress key, so that part of the checked
	 * string is empty.
	 */
	private String getBluetoothAddress(final String data) {
		String bluetoothAddress = "";
		try {
			JSONObject jsonObject = new JSONObject(data);
			return (String) jsonObject.get("MACAddress");
		} catch (final JSONException e) {

		}
		return bluetoothAddress;
	}

	/**
	 * Follows the same rule as getBluetoothAddress, for the Lat key.
	 */
	private String getPositionLatitude(final String data) {
		String positionLatitude = "";
		try {
			JSONObject jsonObject = new JSONObject(data);
			return (String) jsonObject.get("Lat");
		} catch (final JSONException e) {

		}
		return positionLatitude;
	}

	/**
	 * Follows the same rule, for the Long key.
	 */
	private String getPositionLongitude(final String data) {
		String positionLongitude = "";
		try {
			JSONObject jsonObject = new JSONObject(data);
			return (String) jsonObject.get("Long");
		} catch (final JSONException e) {

		}
		return positionLongitude;
	}

	/**
	 * onBind returns this binder, which gives bound clients this instance so they can call
	 * getRequestCount or doPost.
	 */
	public class BackendBinder extends Binder {
		public BackendHTTPService getService() {
			return BackendHTTPService.this;
		}
	}

	/**
	 * Empties the set, then re-adds each request with count 0 through saveObject. The file is
	 * rewritten once per request, and not at all when the queue is empty.
	 */
	private void initDataSendCount() {
		HashSet<Request> requestsCopy;
		synchronized (requestSet) {
			requestsCopy = (HashSet<Request>) requestSet.clone();
			requestSet.clear();
		}

		for (final Request request : requestsCopy) {
			request.count = 0;
			saveObject(request);
		}
	}
}
