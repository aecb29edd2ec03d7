/*
 * Wraps the Google Play services fused location provider for an activity. The constructor builds
 * the API client, a high-accuracy location request and a settings request. Subclasses receive
 * fixes through onLocationObtained and state changes through onLocationStateChanged. The host must
 * forward its lifecycle: onStart connects, onResume checks settings while updates are off, onPause
 * removes updates, and onStop disconnects. A settings check reports to onResult, which either
 * starts updates or launches a resolution dialog whose answer comes back to the activity under
 * REQUEST_CHECK_LOCATION_SETTINGS.
 */
package com.enterprise.alcosystems.location;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.enterprise.alcosystems.utility.ALLogging;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.text.DateFormat;
import java.util.Date;

public abstract class ALFusedLocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult> {

    public abstract void onLocationObtained(Location location);

    public abstract void onLocationStateChanged();

    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Derived from the normal interval: 10000 / 2 = 5000 ms. This is the fastest rate at which
     * this listener accepts fixes.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected Location mCurrentLocation;
    protected String mLastUpdateTime;
    /**
     * Set only from the asynchronous status callbacks, never at the moment of the call. It gates
     * startLocationUpdates, stopLocationUpdates and the settings check in onResume.
     */
    protected boolean mIsRequestingLocationUpdates;
    protected LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Request code passed to startResolutionForResult, so the host activity can pick out the
     * settings dialog's answer in onActivityResult.
     */
    public final static int REQUEST_CHECK_LOCATION_SETTINGS = 1002;

    private Activity mCurrentActivity;


    public ALFusedLocationService(Activity current) {
        mCurrentActivity = current;
        mIsRequestingLocationUpdates = false;
        mLastUpdateTime = "";

        // The order matters: buildLocationSettingsRequest reads mLocationRequest, so
        // createLocationRequest must run before it.
        buildGoogleApiClient();
        // Create the LocationRequest object
        createLocationRequest();
        // Build the LocationSettingsRequest object
        buildLocationSettingsRequest();
    }

    protected synchronized void buildGoogleApiClient() {
        ALLogging.d("Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(mCurrentActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onResult(LocationSettingsResult result) {
        final Status status = result.getStatus();
        // Any status code other than these three is ignored, and updates stay off.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                ALLogging.d("All location settings are satisfied.");
                // This still requires a connected client and no active request; otherwise
                // startLocationUpdates does nothing.
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                ALLogging.d("Location settings are not satisfied. Show the user a dialog toupgrade location settings ");
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                    status.startResolutionForResult(mCurrentActivity, REQUEST_CHECK_LOCATION_SETTINGS);
                }
                catch (IntentSender.SendIntentException e) {
                    ALLogging.e("PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                ALLogging.d("Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
        }
    }

    /**
     * Flow:  checkLocationSettings() -> onResult() -> startLocationUpdates():
     */

    public void startLocationUpdates() {
        if (mGoogleApiClient.isConnected() && !mIsRequestingLocationUpdates) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    mLocationRequest,
                    this
            ).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    // The flag reflects the outcome. A failed request leaves it false, so the next
                    // onResume checks settings again.
                    mIsRequestingLocationUpdates = status.isSuccess();
                    onLocationStateChanged();
                }
            });
        }
    }


    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // High-accuracy priority with a 10 s interval; the settings check measures the device
        // against these values.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
    }

    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        // The check is asynchronous; onResult in this class receives the answer.
        result.setResultCallback(this);    // onResult() will be called
    }

    public void stopLocationUpdates() {
        // Removal is attempted only after a successful request while still connected; otherwise
        // the call does nothing.
        if (mGoogleApiClient.isConnected() && mIsRequestingLocationUpdates) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient,
                    ALFusedLocationService.this
            ).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // Cleared whatever the status says, and then the subclass is told the
                            // state changed.
                            mIsRequestingLocationUpdates = false;
                            onLocationStateChanged();
                        }
                    }
            );
        }
    }


    public void onStart() {
        // Connecting is asynchronous; onConnected or onConnectionFailed follows.
        mGoogleApiClient.connect();
    }

    public void onResume() {
        // While updates run, resuming skips the check, so no second request is registered.
        if (!mIsRequestingLocationUpdates) {
            checkLocationSettings();
        }
    }

    public void onPause() {
        stopLocationUpdates();
    }

    public void onStop() {
        // Call this after onPause. stopLocationUpdates does nothing once the client is
        // disconnected.
        mGoogleApiClient.disconnect();
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        ALLogging.d("Connected to GoogleApiClient");

        // Seeds the cache only once. getLastLocation can return null when no fix is cached, which
        // leaves hasLocation false. The cached fix is not passed to onLocationObtained.
        if (mCurrentLocation == null) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        }
    }

    /**
     * Runs when the location has changed.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        // The subclass is called before the timestamp is refreshed. Code inside onLocationObtained
        // that reads mLastUpdateTime sees the time of the previous fix.
        onLocationObtained(location);
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
    }

    /**
     * Callback that fires when the location services are suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        ALLogging.d("Connection suspended");
    }

    /**
     * Callback that fires when the connection with the Fused Service has failed.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failure is only logged, with no retry, so updates cannot start on this connection.
        ALLogging.d("Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }


    public boolean isRequestingLocationUpdates() {
        return mIsRequestingLocationUpdates;
    }

    public boolean hasLocation() {
        // True once onConnected found a cached fix or any update has arrived.
        return mCurrentLocation != null;
    }
}
