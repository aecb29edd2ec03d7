/*
 * Device operations the data processor calls: writing command bytes, disconnecting and powering
 * off, and mapping a colour to a request.
 */
package com.enterprise.alcosystems.openAndroid.dataprocessing;

public interface IBACOperations {
	
	void writeCharacteristic(byte[] data);
	void disconnectAndTurnOffDevice();
	void changeNotification();
    IbacRequestV1_5 mapColorToRequest(Integer color);

}
