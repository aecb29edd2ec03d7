/*
 * Queues result uploads as JSON strings, keeps them in a private file and retries them from a
 * background loop. A start intent's request_data extra goes through doPost into requestSet and is
 * written to disk at once. onCreate reloads the file and resets every retry count. While the
 * connect screen runs, a thread calls update every 30 seconds and posts each queued request
 * through the Retrofit client. A success whose response code passes the HMAC check removes the
 * request, while a failure or a failed check raises its count. Adds and removes take requestSet's
 * lock and are followed by a full rewrite of the file.
 */
package com.enterprise.alcosystems.openAndroid;

import android.app.NotificationManager;
import android.app.Service;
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
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BackendHTTPService extends BackendHTTPServiceContainer
{
	private static final String TAG = "BackendHTTPService";
	private static final String REQUEST_ARRAY = "REQUEST";
	private static final long UPDATE_INTERVAL = 30000; // 30 SEC
	/**
	 * Attempt limit: once a request's count is 10 or more, update reports the failure and stops
	 * the service instead of posting it.
	 */
	private static final int SEND_MAX_COUNT_SIZE = 10;

	/**
	 * Pending uploads, guarded by synchronizing on the set itself, since the update thread and the
	 * upload callbacks change it alongside binder calls. Request keeps Object's identity equals
	 * and hashCode, so two requests with equal data are both kept and remove only finds the same
	 * instance.
	 */
	private final HashSet<Request> requestSet = new HashSet<Request>(32);
	private final IBinder mBinder = new BackendBinder();
	/**
	 * True while the update loop should keep running. initRunnable checks it to avoid a second
	 * loop, and stopService clears it so the loop ends after its current sleep.
	 */
	private final AtomicBoolean mThreadEnabled = new AtomicBoolean(false);

	/**
	 * Replaces the whole file with requestSet's current entries, writing one data string and one
	 * retry byte for each. An IOException is only logged, so the in-memory set still holds the
	 * queue until the next save.
	 */
	private void saveObjectsToDisk()
	{
		try (FileOutputStream fileOut = openFileOutput(BuildConfig.LOCAL_FILE_NAME, MODE_PRIVATE);
			ObjectOutputStream objectOut = new ObjectOutputStream(fileOut))
		{
			

			// The entry count is written with writeInt and each retry count with write(int), which
			// keeps only the low 8 bits. readObjectsFromDisk reads them back with readInt() and
			// read(), so both sides must change together.
			objectOut.writeInt(requestSet.size());
			for (Request req : requestSet)
			{
				objectOut.writeObject(req.data);
				objectOut.write(req.count);
			}
			
		}
		catch (IOException e)
		{
			ALLogging.e("saveObjectsToDisk Exception:\n", e);
		}
	}

	/**
	 * Rebuilds requestSet from the format saveObjectsToDisk writes, replacing what it held. A
	 * missing file, as on a first start, is logged at info level and leaves the set untouched. Any
	 * other failure is logged as an error, and entries read before it stay in the set.
	 */
	private void readObjectsFromDisk(Context context)
	{
		Log.d(TAG, "Loading objects from disk");
		try (FileInputStream fileIn = openFileInput(BuildConfig.LOCAL_FILE_NAME);
			ObjectInputStream objectIn = new ObjectInputStream(fileIn))
		{
			
			int count = objectIn.readInt();
			
			synchronized (requestSet)
			{
				requestSet.clear();
				for (int i = 0; i < count; i++)
				{
					Request req = new Request();
					req.data = (String)objectIn.readObject();
					req.count = objectIn.read();
					requestSet.add(req);
				}
			}
			

		}
		catch (FileNotFoundException e)
		{
			ALLogging.i("readObjectsFromDisk Exception:\n" + e.toString());
		}
		catch (Exception e)
		{
			ALLogging.e("readObjectsFromDisk Exception:\n", e);
		}
	}

	/**
	 * One queued upload: data holds the JSON body later parsed into ALSendResultRequest, and count
	 * holds the number of failed or rejected attempts.
	 */
	public static class Request {
		public String data;
		public transient int count = 0;
	}
	
	public int getRequestCount()
	{
		synchronized (requestSet)
		{
			Log.d(TAG, "getRequestCount() -> " + requestSet.size());
			return requestSet.size();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Local binding: clients cast the binder to BackendBinder and call getService to reach
		// this instance directly.
		return mBinder;
	}

	public class BackendBinder extends Binder
	{
		public BackendHTTPService getService()
		{
			return BackendHTTPService.this;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, "onCreate");
		Session.isFullyExit = false;
		// Loading comes before the reset, so requests left from an earlier process start again
		// with a full set of attempts.
		readObjectsFromDisk(this);
		initDataSendCount();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mThreadEnabled.set(false);
		Log.d(TAG, "on destroy");
		// Unless Session.isKeepRunning was set, destroying the service ends the whole app process.
		// The flag is cleared afterward, so it covers only one destroy.
		if (!Session.isKeepRunning)
			android.os.Process.killProcess(android.os.Process.myPid());
		Session.isKeepRunning = false;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d(TAG, "onStart");
		handleIntent(intent);
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(10001);
		
		initRunnable();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand");
		handleIntent(intent);
		
		// Start the thread to see if it's time to do anything
		initRunnable();

		// START_STICKY asks the system to recreate the service after it is killed, and
		// handleIntent accepts the null intent such a restart can deliver.
		return Service.START_STICKY;
	}

	/**
	 * Only the request_data extra is read. It is queued through doPost rather than sent right
	 * away.
	 */
	private void handleIntent(Intent intent)
	{
		if (intent == null)
			return;
		Bundle extras = intent.getExtras();
		if (extras == null)
			return;
		
		Log.d(TAG, "getString");
		String requestData = extras.getString("request_data");
		Log.d(TAG, "doPost");
		doPost(requestData);
	}

	/**
	 * Queues requestData with zero attempts and persists it at once. The upload happens on a later
	 * update pass.
	 */
	public void doPost(String requestData)
	{
		// save our request object to the list because we will attempt to
		// upload it
		Request newRequest = new Request();
		newRequest.data = requestData;
		newRequest.count = 0;
		saveObject(newRequest);
	}
	
	/**
	 * Adding an instance that is already in the set leaves the set unchanged. This is how
	 * saveAndAddOne re-saves a request with a raised count, and the file is rewritten either way.
	 */
	private void saveObject(Request req)
	{
		synchronized (requestSet)
		{
			requestSet.add(req);
		}

		saveObjectsToDisk();
	}

	/**
	 * Starts the update loop on a new thread unless the flag shows it is already running.
	 */
	private void initRunnable()
	{
		Log.d(TAG, "initRunnable");
		if (mThreadEnabled.get())
			return;
		mThreadEnabled.set(true);
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "run()");
				while (mThreadEnabled.get())
				{
					Log.d(TAG, "update()");
					update();
					// run this thread every 30 seconds
					try
					{
						Thread.sleep(UPDATE_INTERVAL);
					}
					catch (InterruptedException ex)
					{
						// An interrupt only cuts the sleep short, and the loop goes on while the
						// flag is set.
						Log.d(TAG, "InterruptedException");
					}
				}
			}
		};

		new Thread(r).start();
	}
	
	private void stopService()
	{
		Log.d(TAG, "stop");
		mThreadEnabled.set(false); // stop the thread
		stopSelf();
	}

	/**
	 * One upload pass: it stops the service when the queue is empty or ConnectActivity is not
	 * running, and otherwise posts each request from a snapshot.
	 */
	private void update()
	{
		// stop if there is nothing to upload or the connect screen is gone
		int size = requestSet.size();
		Log.d(TAG, String.format("HTTP Pool Size: %d", size));
		if (size < 1 || !ConnectActivity.isRunning())
		{
			stopService();
			return;
		}

		HashSet<Request> currentSet; // this set will get thrown away
		synchronized (requestSet)
		{
			// The snapshot is taken under the lock so that the posts and their callbacks, which
			// add to and remove from requestSet, cannot disturb this iteration.
			currentSet = (HashSet<Request>)requestSet.clone();
		}

		Iterator<Request> it = currentSet.iterator();
		while (it.hasNext())
		{

			final Request currentRequest = it.next();
			if (currentRequest == null)
				continue;

			// Example: after ten failures count is 10, so the request is not posted. The result
			// screen shows a sending error and the service stops, while the request stays queued
			// and on disk.
			if (currentRequest.count >= SEND_MAX_COUNT_SIZE) {
				if (ShowResultActivity.isRunning())
				{
					ShowResultActivity.getInstance().progressDialogOff();
					ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_fail_1), getString(R.string.error_sending_data));
				}
				stopService();
			} else {
			
				Gson gson = new Gson();
				Type typeOfObject = new TypeToken<ALSendResultRequest>() {}.getType();
				// The stored string is parsed back into the request body that the REST service
				// takes.
				ALSendResultRequest paramsRequest = gson.fromJson(currentRequest.data, typeOfObject);

				ALRestClient.getInstance().getSendResultByTokenService().doPost(paramsRequest, new Callback<ALSendResultResponse>() {

					public void success(ALSendResultResponse statusResponse, Response response) {
						Log.d(TAG, "getSendResultByTokenService success: " + response.getStatus());
						String responseCode = statusResponse.getResponseCode();
						// A transport success counts only if the returned response code passes the
						// HMAC check.
						checkAndDeleteMessage(currentRequest, responseCode);
					}

					public void failure(RetrofitError error) {
						Log.d(TAG, "getSendResultByTokenService failure: " + error.getMessage());
						saveAndAddOne(currentRequest);
					}
				});
			}
		}

		// stop the service when nothing is left to send
		if (requestSet.size() < 1)
			stopService();
	}

	/**
	 * Builds the message the response code is checked against by joining the MACAddress, Lat and
	 * Long fields of the request JSON, then lets HttpsHmac compare them. Example: "AA:BB", "1.5"
	 * and "2.5" give "AA:BB1.52.5". A missing field adds an empty string.
	 */
	private void checkAndDeleteMessage(Request currentRequest, String responseCode)
	{
		Log.d(TAG, "checkAndDeleteMessage: " + responseCode);
		String hmac = String.format("%s%s%s", getBluetoothAddress(currentRequest.data), getPositionLatitude(currentRequest.data), getPositionLongitude(currentRequest.data));
		Log.d(TAG, "hmac: " + hmac);
		if (HttpsHmac.checkIncommingData("YOUR_HMAC_KEY", hmac, responseCode))
		{
			Log.d(TAG, "Response was valid");
			removeRequest(currentRequest);
		}
		else
		{
			Log.d(TAG, "Response was invalid");
			saveAndAddOne(currentRequest);
		}
	}
	
	/**
	 * Removes the exact instance, and a failed remove is only logged. When the result screen is
	 * open, it closes the progress dialog and shows success, with the detailed result when
	 * mIsNeedShowingAlcoholResult is set.
	 */
	private void removeRequest(Request currentRequest) {
		synchronized (requestSet) {
			
			boolean result = requestSet.remove(currentRequest);
			
			if (!result)
				Log.e(TAG, "Wasn't able to remove request.");
			
			if (ShowResultActivity.isRunning()) {
				Log.d(TAG, "Removed request");
				ShowResultActivity.getInstance().progressDialogOff();
				if (ALApp.getInstance().mIsNeedShowingAlcoholResult) {
					String successResult = ShowResultActivity.getInstance().getSuccessResultDetailsByUserConfiguration(ALApp.getInstance().mDisplayUnit);
					ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_success_1), successResult);
				} else {
					ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_success_1), getString(R.string.info_upload_success_2));
				}
			}
		}
		saveObjectsToDisk();
		
	}

	/**
	 * Counts one failed attempt and persists it. Later passes retry the request until count
	 * reaches SEND_MAX_COUNT_SIZE.
	 */
	private void saveAndAddOne(Request currentRequest) {
		// if response wasn't valid, re-send it
		currentRequest.count++;
		saveObject(currentRequest);

		if (ShowResultActivity.isRunning())
		{
			ShowResultActivity.getInstance().progressDialogOff();
			ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_fail_1), getString(R.string.info_upload_fail_2));
		}
	}
	
	/**
	 * Returns the MACAddress field, or an empty string when the JSON cannot be parsed or the field
	 * is absent.
	 */
	private String getBluetoothAddress(String paramsRequest) {

		try {
			
			JSONObject jsonParam = new JSONObject(paramsRequest);
			return (String) jsonParam.get("MACAddress");
		} catch (JSONException e) {
			return "";
		}
	}
	
	private String getPositionLatitude(String paramsRequest) {
		try {
			JSONObject jsonParam = new JSONObject(paramsRequest);
			return (String) jsonParam.get("Lat");
		} catch (JSONException e) {
			return "";
		}
	}
	
	private String getPositionLongitude(String paramsRequest) {
		try {
			JSONObject jsonParam = new JSONObject(paramsRequest);
			return (String) jsonParam.get("Long");
		} catch (JSONException e) {
			return "";
		}
	}
	
	/**
	 * Sets every queued count to zero. The set is emptied under the lock and each request is
	 * re-added through saveObject, so the file is rewritten once per request and an empty queue
	 * leaves the file unchanged.
	 */
	private void initDataSendCount() {
		HashSet<Request> currentSet; // this set will get thrown away
		synchronized (requestSet) {
			currentSet = (HashSet<Request>)requestSet.clone();
			requestSet.clear();
		}
		Iterator<Request> it = currentSet.iterator();
		
		while(it.hasNext()) {
			Request currentRequest = it.next();
			currentRequest.count = 0;
			saveObject(currentRequest);
		}
		
	}
}
