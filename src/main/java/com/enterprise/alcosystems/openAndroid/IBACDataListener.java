/*
 * Callbacks through which the Bluetooth code reports connection steps, readiness, photo capture,
 * results, stop-blowing events and numeric alert codes.
 */
package com.enterprise.alcosystems.openAndroid;

import com.enterprise.alcosystems.openAndroid.model.IBACDevice;

public interface IBACDataListener {

	void connected(IBACDevice device);
	void ready();
	void capturePhoto();
	void handleResult(double controledResultValue);
	void alert(int errorCode);
	void connecting(IBACDevice iBACDevice);
	void stopBlowing();
}
