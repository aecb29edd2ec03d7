/*
 * Gathers raw fixes from the platform LocationManager through two LocationDriver instances, one
 * for GPS and one for the network provider, and both feed the subclass's onLocationObtained. A
 * driver counts as active only while its mLocationManager is non-null. When updates are off,
 * onResume revalidates both drivers, turns off any whose provider is disabled and registers the
 * rest. onStop unregisters both and clears the flag, so the next onResume starts over. Also offers
 * a shortcut to the system location settings and a guarded alert dialog helper.
 */
package com.enterprise.alcosystems.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.enterprise.alcosystems.R;
import com.enterprise.alcosystems.utility.ALLogging;

public abstract class ALLocationManager {

    public abstract void onLocationObtained(Location location);

    private LocationDriver mGPSLocationDriver;
    private LocationDriver mNetworkLocationDriver;
    private AlertDialog.Builder mAlertDialogBuilder;
    /**
     * True when checkLocationSettings left at least one driver active; false after onStop or when
     * both providers are disabled.
     */
    protected boolean mIsRequestingLocationUpdates;
    /**
     * Kept so showAlertDialog can tell whether a dialog is already on screen.
     */
    private AlertDialog mAlertDialog;


    public ALLocationManager(Context context) {
        this.mGPSLocationDriver = new LocationDriver(context, LocationManager.GPS_PROVIDER);
        this.mNetworkLocationDriver = new LocationDriver(context, LocationManager.NETWORK_PROVIDER);
    }


    /**
     * Each driver registers only if it still holds a LocationManager, so a driver invalidated for
     * a disabled provider is skipped.
     */
    public void requestLocationUpdates() {
        mGPSLocationDriver.requestLocationUpdates();
        mNetworkLocationDriver.requestLocationUpdates();
    }

    /**
     * Pairs one provider name with its own listener; a null mLocationManager means the driver is
     * off.
     */
    private class LocationDriver {
        public LocationManager mLocationManager;
        public LocationListener mLocationListener;
        public String mProvider;
        public Context mContext;

        public LocationDriver(Context context, String providerName) {
            this.mContext = context;
            this.mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            this.mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        onLocationObtained(location);
                    }
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onProviderDisabled(String s) {
                }
            };
            this.mProvider = providerName;
        }

        public boolean isProviderEnabled() {
            return mLocationManager.isProviderEnabled(mProvider);
        }

        public void requestLocationUpdates() {
            if (isValid()) {
                try {
                    // Zero minimum time and distance, so every update the provider produces is
                    // delivered. Exceptions, such as a SecurityException when location permission
                    // is missing, are only logged.
                    mLocationManager.requestLocationUpdates(
                            mProvider, 0, 0, mLocationListener
                    );
                }
                catch (Exception ex) {
                    ALLogging.e(ex.toString());
                }
            }
        }

        public boolean isValid() {
            return mLocationManager != null;
        }

        public void invalidate() {
            if (isValid()) {
                try {
                    mLocationManager.removeUpdates(mLocationListener);
                }
                catch (Exception ex) {
                    ALLogging.e(ex.toString());
                }
            }
            // Nulled even if removal threw, so the driver reads as off until validate fetches the
            // service again.
            mLocationManager = null;
        }

        public void validate() {
            if (!isValid()) {
                mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            }
        }
    }

    private void removeUpdates() {
        mGPSLocationDriver.invalidate();
        mNetworkLocationDriver.invalidate();
    }

    /**
     * Flow: checkLocationSettings() -> requestLocationUpdates():
     **/

    private void checkLocationSettings() {
        // Drivers turned off by an earlier onStop or by a disabled provider fetch the system
        // service again, so that provider state can be read.
        if (!mGPSLocationDriver.isValid()) {
            mGPSLocationDriver.validate();
        }
        if (!mNetworkLocationDriver.isValid()) {
            mNetworkLocationDriver.validate();
        }
        // Example: GPS off and network on. The GPS driver is turned off, the flag becomes true,
        // and only the network listener registers.
        if (!mGPSLocationDriver.isProviderEnabled()) {
            mGPSLocationDriver.invalidate();
        }
        if (!mNetworkLocationDriver.isProviderEnabled()) {
            mNetworkLocationDriver.invalidate();
        }
        if (mGPSLocationDriver.mLocationManager == null && mNetworkLocationDriver.mLocationManager == null) {
            mIsRequestingLocationUpdates = false;
        }
        else {
            mIsRequestingLocationUpdates = true;
            requestLocationUpdates();
        }
    }

    public boolean isRequestingLocationUpdates() {
        return mIsRequestingLocationUpdates;
    }

    public void turnOnGPS(Context c) {
        // Opens the system location settings. A change made there is picked up at the next
        // onResume, and only while the flag is false.
        c.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void onResume() {
        if (!mIsRequestingLocationUpdates) {
            checkLocationSettings();
        }
    }

    public void onStop() {
        removeUpdates();
        // Cleared so the next onResume requests updates again.
        mIsRequestingLocationUpdates = false;
    }

    public void showAlertDialog(Context c,
                                String title,
                                int positiveButtonResId,
                                int negativeButtonResId,
                                String message,
                                DialogInterface.OnClickListener handler) {
        // A new dialog is built only when none is showing. If one is visible, the call returns and
        // its arguments are ignored.
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            mAlertDialogBuilder = new AlertDialog.Builder(c);
            mAlertDialogBuilder.setMessage(message);
            if (title != null) {
                mAlertDialogBuilder.setTitle(title);
            }
            if (positiveButtonResId != 0) {
                mAlertDialogBuilder.setPositiveButton(positiveButtonResId, handler);
            }
            else {
                // A resource id of 0 means no button was given, so the OK label is used.
                mAlertDialogBuilder.setPositiveButton(R.string.button_ok, handler);
            }
            if (negativeButtonResId != 0) {
                mAlertDialogBuilder.setNegativeButton(
                        negativeButtonResId,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The negative button only cancels the dialog; the caller's
                                // handler is not called.
                                dialog.cancel();
                            }
                        }
                );
            }
            // Not cancelable, so the user must close the dialog with a button.
            mAlertDialogBuilder.setCancelable(false);
            mAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            mAlertDialog = mAlertDialogBuilder.create();
            mAlertDialog.show();
        }
    }
}
