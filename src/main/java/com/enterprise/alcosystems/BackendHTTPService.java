/*
 * Queues upload payloads in memory and in private storage, and a background loop posts them to the
 * backend every 30 seconds. Payloads arrive as the "request_data" extra of a start intent or
 * through doPost on the bound service. Each one becomes a Request whose count tracks failed tries.
 * A reply is accepted only when its response code matches an HMAC over the payload's MAC address,
 * latitude and longitude; otherwise the count grows. Each change to the set is rewritten to disk,
 * and onCreate reloads the file and resets all counts.
 */
package com.enterprise.alcosystems;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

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
     * The polling thread, Retrofit callbacks and binder callers all share this set, and code that
     * changes it locks on the set. Request defines no equals or hashCode, so entries are told
     * apart by identity, and two equal payloads stay as two entries.
     */
    private final HashSet<Request> requestSet = new HashSet<>(32);
    private final IBinder mBinder = new BackendBinder();
    /**
     * Stays true while a polling thread runs; initRunnable uses it to start only one thread.
     */
    private final AtomicBoolean mThreadEnabled = new AtomicBoolean( false );

    private static final int SEND_MAX_COUNT_SIZE = 10;
    private static final long UPDATE_INTERVAL = 30000;  // in ms

    private static final String REQUEST_ARRAY = "REQUEST";

    /**
     * Rewrites the whole file from the current set, so the file mirrors the last save. An
     * IOException is only logged, and the in-memory queue is kept.
     */
    private void saveObjectsToDisk() {
        FileOutputStream fos;
        try {
            fos = openFileOutput(BuildConfig.LOCAL_FILE_NAME, MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            // writeInt stores the size, and write(int) stores each count's low 8 bits.
            // readObjectsFromDisk reads them back with readInt() and read() in the same order.
            oos.writeInt(requestSet.size());
            for (Request request : requestSet) {
                oos.writeObject(request.data);
                oos.write(request.count);
            }
            oos.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            ALLogging.e("saveObjectsToDisk Exception:\n", e);
        }
    }

    /**
     * Replaces the set's contents with the layout written by saveObjectsToDisk. A missing file, as
     * on a first start, is logged at info level and leaves the set as it was. A failure partway
     * through keeps the requests read before it.
     */
    private void readObjectsFromDisk(final Context context) {
        Log.d(TAG, "Loading objects from disk");
        try (FileInputStream fis = openFileInput(BuildConfig.LOCAL_FILE_NAME);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            int size = ois.readInt();
            synchronized (requestSet) {
                requestSet.clear();
                for (int i = 0; i < size; ++i) {
                    Request request = new Request();
                    request.data = (String) ois.readObject();
                    request.count = ois.read();
                    requestSet.add(request);
                }
            }
        } catch (FileNotFoundException e) {
            ALLogging.i("readObjectsFromDisk Exception:\n" + e.toString());
        } catch (Exception e) {
            ALLogging.e("readObjectsFromDisk Exception:\n", e);
        }
    }

    public int getRequestCount() {
        synchronized (requestSet) {
            Log.d(TAG, "getRequestCount() -> " + requestSet.size());
            return requestSet.size();
        }
    }

    public class BackendBinder extends Binder {
        public BackendHTTPService getService() {
            return BackendHTTPService.this;
        }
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
        // The saved queue must be loaded before initDataSendCount, so requests left from a
        // previous run are retried with fresh counts.
        readObjectsFromDisk(this);

        initDataSendCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mThreadEnabled.set( false );
        Log.d(TAG, "on destroy");

        // Unless Session.isKeepRunning was set, destroying the service also ends the app process.
        // The flag is cleared afterwards, so it must be set again before each stop that should
        // keep the process alive.
        if (!Session.isKeepRunning)
            android.os.Process.killProcess(android.os.Process.myPid());

        Session.isKeepRunning = false;
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        Log.d(TAG, "onStart");
        handleIntent(intent);
        (( NotificationManager )getSystemService( NOTIFICATION_SERVICE )).cancel( 10001 );

        initRunnable();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.d(TAG, "onStartCommand");
        handleIntent(intent);
        initRunnable();

        // START_STICKY lets the system recreate the service after it is killed; such a restart can
        // pass a null intent, which handleIntent ignores.
        return START_STICKY;
    }

    private void handleIntent(final Intent intent) {
        if (intent == null)
            return;

        final Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        Log.d(TAG, "getString");
        // If the bundle lacks this key, getString returns null and a request with null data is
        // still queued.
        final String data = extras.getString("request_data");

        Log.d(TAG, "doPost");
        doPost(data);
    }

    /**
     * Queues the payload with zero tries and saves the set to disk at once; the polling loop sends
     * it later.
     */
    public void doPost(final String data) {
        Request request = new Request();
        request.data = data;
        request.count = 0;
        saveObject(request);
    }

    private void saveObject(final Request request) {
        synchronized( requestSet ){
            requestSet.add(request);
        }
        saveObjectsToDisk();
    }

    /**
     * Only a call made while the flag is clear starts a thread. That thread runs update, sleeps 30
     * seconds and repeats until the flag is cleared. An interrupt only cuts a sleep short.
     */
    private void initRunnable() {
        Log.d(TAG, "initRunnable");
        if( mThreadEnabled.get() )
            return;
        mThreadEnabled.set( true );

        final Runnable runnable = new Runnable(){
            @Override
            public void run() {
                Log.d(TAG, "run()");

                while( mThreadEnabled.get() ){
                    Log.d(TAG, "update()");

                    update();
                    try
                    {
                        Thread.sleep( UPDATE_INTERVAL );
                    }
                    catch( final InterruptedException e )
                    {
                        Log.d(TAG, "InterruptedException");
                    }
                }
            }
        };

        (new Thread( runnable )).start();
    }

    private void stopService() {
        Log.d(TAG, "stop");
        mThreadEnabled.set( false );
        stopSelf();
    }

    private void update() {
        final int size = requestSet.size();
        Log.d(TAG, String.format("HTTP Pool Size: %d", size));

        // When the queue is empty or ConnectActivity is not running, the service stops even though
        // requests may be waiting. They stay on disk for the next start.
        if (size < 1 || !ConnectActivity.isRunning()) {
            stopService();
            return;
        }

        final HashSet<Request> clone;
        synchronized( requestSet ){
            // Iterating a copy lets callbacks and doPost change the set while this round walks it.
            clone = (HashSet<Request>)requestSet.clone();
        }

        for (final Request request : clone) {
            if (request == null)
                continue;

            // A request that has reached ten tries shows an upload failure and stops the service,
            // but the loop still posts the rest of this round. For example, a payload that fails
            // every round reaches count 10 after ten failures and is skipped from the eleventh
            // round on.
            if (request.count >= SEND_MAX_COUNT_SIZE) {
                if (ShowResultActivity.isRunning()) {
                    ShowResultActivity.getInstance().progressDialogOff();
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_fail_1),
                            getString(R.string.error_sending_data));
                }

                stopService();
                continue;
            }else {

                Gson gson = new Gson();
                Type listType = new TypeToken<ALSendResultRequest>() {}.getType();
                // The stored JSON is turned back into the object Retrofit posts. The call is
                // asynchronous, so its result reaches the callbacks after this round has moved on.
                ALSendResultRequest sendRequest = gson.fromJson(request.data, listType);

                ALRestClient.getInstance().getSendResultByTokenService().doPost(sendRequest, new Callback<ALSendResultResponse>() {

                    @Override
                    public void success(ALSendResultResponse sendResultResponse, Response response) {
                        Log.d(TAG, "getSendResultByTokenService success: " + response.getStatus());
                        String responseCode = sendResultResponse.getResponseCode();
                        checkAndDeleteMessage(request, responseCode);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "getSendResultByTokenService failure: " + error.getMessage());
                        saveAndAddOne(request);
                    }
                });
            }
        }

        // Posts from this round are usually still unanswered here, so this check sees only
        // removals made in earlier rounds.
        if (requestSet.size() < 1) {
            stopService();
        }
    }

    /**
     * The signed text is the MAC address, latitude and longitude joined with no separator. For MAC
     * "X", Lat "12.5" and Long "3.25" it is "X12.53.25". A mismatch counts as a failed try.
     */
    private void checkAndDeleteMessage(Request request, String incomingData) {
        Log.d(TAG, "checkAndDeleteMessage: " + incomingData);
        // Validate data with secret key
        String hmacData = String.format("%s%s%s", getBluetoothAddress(request.data), getPositionLatitude(request.data), getPositionLongitude(request.data));
        Log.d(TAG, "hmac: " + hmacData);
        boolean hmacResult = HttpsHmac.checkIncommingData("HMAC_SECRET_KEY_PLACEHOLDER", hmacData, incomingData);
        if (hmacResult) {
            Log.d(TAG, "Response was valid");
            removeRequest(request);
        }else {
            Log.d(TAG, "Response was invalid");
            saveAndAddOne(request);
        }
    }

    /**
     * Removes this exact instance and rewrites the file. If the result screen is open, it shows
     * success, with the measured value in the user's unit when the saved setting asks for it.
     */
    private void removeRequest(final Request request) {
        synchronized( requestSet ){
            if (!requestSet.remove(request)) {
                Log.e(TAG, "Wasn't able to remove request.");
            }

            if (ShowResultActivity.isRunning()) {
                Log.d(TAG, "Removed request");
                ShowResultActivity.getInstance().progressDialogOff(); 
                if (ALApp.getInstance().mIsNeedShowingAlcoholResult) { 
                    String message = ShowResultActivity.getInstance().getSuccessResultDetailsByUserConfiguration(ALApp.getInstance().mDisplayUnit);
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_success_1), message);
                } else {
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_success_1),
                            getString(R.string.info_upload_success_2));
                } 
            }
        }
        saveObjectsToDisk();
    }

    /**
     * Adding an instance that is already in the set leaves the set unchanged, so this mainly
     * persists the higher count.
     */
    private void saveAndAddOne(Request request){
        request.count ++;
        saveObject(request);

        if(ShowResultActivity.isRunning()){
            ShowResultActivity.getInstance().progressDialogOff();
            ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_fail_1),
                    getString(R.string.info_upload_fail_2));
        }
    }

    /**
     * The field must be a JSON string for the cast. Invalid JSON or a missing key gives "", which
     * adds nothing to the HMAC text.
     */
    private String getBluetoothAddress(final String data) {
        try {
           return (String) new JSONObject(data).get("MACAddress");
        } catch (JSONException e) {
            return "";
        }
    }

    private String getPositionLatitude(final String data) {
        try {
            return (String) new JSONObject(data).get("Lat");
        } catch (JSONException e) {
            return "";
        }
    }

    private String getPositionLongitude(final String data) {
        try {
            return (String) new JSONObject(data).get("Long");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Empties the set and adds each request back with count zero. Each re-add rewrites the file,
     * so n requests mean n writes.
     */
    private void initDataSendCount() {
        final HashSet<Request> clone;
        synchronized( requestSet ){
            clone = (HashSet<Request>)requestSet.clone();
            requestSet.clear();
        }

        for (final Request request : clone) {
            request.count = 0;
            saveObject(request);
        }
    }

    public static class Request {
        public String data;
        public transient int count = 0;
    }
}
