/*
 * Talks to a measuring device over Bluetooth LE with RxAndroidBle, writing commands to one
 * characteristic and reading replies as notifications on another. connect opens a shared
 * connection, and once it is up, changeNotification subscribes to replies and sends the flow
 * request. Each reply then triggers the next step: flow value, stored alcohol value, start, and
 * then a stream of measuring packets handed to the data processor. Progress and errors reach the
 * listener as calls and numeric alert codes. Most subscriptions are collected in one
 * CompositeDisposable, which triggerDisconnect disposes after disconnectAndTurnOffDevice sends
 * stop.
 */
package com.enterprise.alcosystems.openAndroid;

import static com.enterprise.alcosystems.openAndroid.dataprocessing.IbacRequestV1_5.REQUEST_GET_VALUE_ALCOHOL;
import static com.enterprise.alcosystems.openAndroid.dataprocessing.IbacRequestV1_5.REQUEST_GET_VALUE_FLOW;
import static com.enterprise.alcosystems.openAndroid.dataprocessing.IbacRequestV1_5.REQUEST_LED_BLUE;
import static com.enterprise.alcosystems.openAndroid.dataprocessing.IbacRequestV1_5.REQUEST_LED_GREEN;
import static com.enterprise.alcosystems.openAndroid.dataprocessing.IbacRequestV1_5.REQUEST_LED_PINK;
import static com.enterprise.alcosystems.openAndroid.dataprocessing.IbacRequestV1_5.REQUEST_LED_RED;
import static com.enterprise.alcosystems.openAndroid.dataprocessing.IbacRequestV1_5.REQUEST_RESTART_DEVICE;
import static com.enterprise.alcosystems.openAndroid.dataprocessing.IbacRequestV1_5.REQUEST_START;
import static com.enterprise.alcosystems.openAndroid.dataprocessing.IbacRequestV1_5.REQUEST_STOP;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.enterprise.alcosystems.ALApp;
import com.enterprise.alcosystems.openAndroid.dataprocessing.DataProcessorDupdatedComputation;
import com.enterprise.alcosystems.openAndroid.dataprocessing.IBACOperations;
import com.enterprise.alcosystems.openAndroid.dataprocessing.IbacRequestV1_5;
import com.enterprise.alcosystems.openAndroid.dataprocessing.IbacResponseV1_5;
import com.enterprise.alcosystems.openAndroid.model.IBACDevice;
import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleGattException;
import com.polidea.rxandroidble2.internal.util.BleConnectionCompat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class RxAndroidBleConnection implements  IBACOperations {

	private static final String TAG = RxAndroidBleConnection.class.getSimpleName();

	private static final UUID COMMAND_CHARACTERISTIC = UUID
			.fromString("1f1e1d1c-1b1a-1918-1716-151413121110");

	private static final UUID RESPONSE_CHARACTERISTIC = UUID
			.fromString("3F3E3D3C-3B3A-3938-3736-353433323130");

	/**
	 * Holds the connection, notification and write subscriptions. Once it is disposed, any
	 * subscription added later is disposed at once, so writes issued after triggerDisconnect are
	 * cancelled right away.
	 */
	private final CompositeDisposable mDisposables = new CompositeDisposable();

	private Context mContext;

	/**
	 * Shared connection stream, built by connect. Notification setup and every write subscribe to
	 * it.
	 */
	private Observable<RxBleConnection> connectionObservable;
	private DataProcessorDupdatedComputation mDataProcessor;
	private RxBleDevice mBleDevice;
	private IBACDataListener mListener;
	private BluetoothGatt mGatt;

	/**
	 * Resolves the device by address through the app's RxBleClient. The data processor gets this
	 * object, the listener and the MAC address, so it can reach back to both.
	 */
	public RxAndroidBleConnection(Context context, String address, IBACDataListener listener) {
		mContext = context;
		mListener = listener;
		mBleDevice = ALApp.getInstance().getRxBleClient().getBleDevice(address);

		// data processor
		mDataProcessor = new DataProcessorDupdatedComputation(this, mListener, mBleDevice.getMacAddress(), mContext);
	}

	/**
	 * ReplayingShare keeps one connection for all subscribers and replays the latest
	 * RxBleConnection to late ones, so notification setup and each write share the same link. The
	 * connection ends when the last subscriber leaves.
	 */
	private Observable<RxBleConnection> prepareConnectionObservable() {
		return mBleDevice
				.establishConnection(false)
				.compose(ReplayingShare.instance());

	}

	/**
	 * Reports connecting first. Only when the device is not already connected does it open a raw
	 * GATT link through BleConnectionCompat and subscribe to the shared connection, and when that
	 * connection arrives, notifications are set up before connected is reported.
	 */
	public void connect() {

		IBACDevice dev = new IBACDevice(mBleDevice.getBluetoothDevice());
		mListener.connecting(dev);

		if (!isConnected()) {
			BleConnectionCompat bleConnectionCompat = new BleConnectionCompat(
					mContext);
			mGatt = bleConnectionCompat.connectGatt(
					mBleDevice.getBluetoothDevice(), false,
					new BluetoothGattCallback() {
						@Override
						public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
							super.onConnectionStateChange(gatt, status, newState);
						}
					});


			connectionObservable = prepareConnectionObservable();

			Disposable disp = connectionObservable.subscribe(
					conn -> {
						changeNotification();
						mListener.connected(dev);
					},
					this::connectInformation
			);

			mDisposables.add(disp);
		}
	}

	/**
	 * Only a disconnect is reported, as alert 0, and not when the data processor has already
	 * flagged an error. Other connection errors are only logged.
	 */
	private void connectInformation(Throwable it) {
		Log.e(TAG, "connect " + it.getMessage());
		if (it instanceof BleDisconnectedException) {
			if (mDataProcessor == null || !mDataProcessor.isErrorOccured()) {
				mListener.alert(0);
			}
		}
	}

	/**
	 * The flow request is written only after notification setup succeeds, so its reply cannot be
	 * missed.
	 */
	@Override
	public void changeNotification() {

		Disposable disp = connectionObservable
				.flatMap(conn -> conn.setupNotification(RESPONSE_CHARACTERISTIC))
				.doOnNext(notificationObservable -> writeCharacteristic(REQUEST_GET_VALUE_FLOW.getCode().getBytes()))
				.flatMap(notificationObservable -> notificationObservable)
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						bytes -> {
							// Each packet is decoded twice: responseString identifies the reply
							// type, while allData, the hex of the packet without its first two
							// bytes, carries the payload.
							String allData = ConvertUtils.bytesToHex(bytes).substring(4);
							String responseString = new String(bytes, Charset.forName("UTF8"));
							IbacResponseV1_5 response = IbacResponseV1_5.getEnum(responseString);

							switch (response) {

								case RESPONSE_GET_FLOW:
									mDataProcessor.setFlowCalibrationValue(parseStoredValue(allData));
									writeCharacteristic(REQUEST_GET_VALUE_ALCOHOL.getCode().getBytes());
									break;

								case RESPONSE_GET_ALCOHOL:
									mDataProcessor.setStoredIntegratedAlcoholValue(parseStoredValue(allData));
									writeCharacteristic(REQUEST_START.getCode().getBytes());
									break;

								case RESPONSE_MEASURING:
									// The counter is read before this packet's increment, so ready
									// and the blue LED fire on the packet seen when it equals 100.
									// Packets keep being counted after the measurement finishes,
									// but they are no longer processed.
									if(mDataProcessor.getMeasureCnt() == 100)
									{
										mListener.ready();
										writeCharacteristic(REQUEST_LED_BLUE.getCode().getBytes());
									}
									if (!mDataProcessor.isFinishedMeasurement()) {
										mDataProcessor.processData(allData);
									}
									int cnt = mDataProcessor.getMeasureCnt();
									cnt++;
									mDataProcessor.setMeasureCnt(cnt);
									break;

								default:
									break;
							}

						},
						throwable -> {
							Log.e(TAG, "changeNotification throwable: " + throwable.getMessage());
							// A disconnect raises alert 0 unless an error was already flagged, and
							// a GATT failure raises alert 10.
							if (throwable instanceof BleDisconnectedException && !mDataProcessor.isErrorOccured()) {
								mListener.alert(0);
							} else if (throwable instanceof BleGattException) {
								mListener.alert(10);
							}
						}
				);
		mDisposables.add(disp);
	}

	@Override
	public void writeCharacteristic(final byte[] data) {

		Disposable disp = connectionObservable
				.flatMapSingle(conn -> conn.writeCharacteristic(COMMAND_CHARACTERISTIC, data))
				.take(1).subscribe(
						characteristicValue -> {
					// Characteristic value confirmed.
				},
						throwable -> {
							Log.e(TAG, "writeCharacteristic throwable " + throwable.getMessage());
							if (throwable instanceof BleDisconnectedException) {
								if (mDataProcessor.mBlowStopped) {
									mListener.alert(12);
								} else if (!mDataProcessor.isErrorOccured()) {
									mListener.alert(0);
								}
							}
				});
		mDisposables.add(disp);
	}

	@Override
	public void disconnectAndTurnOffDevice() {

		if (connectionObservable != null) {
			connectionObservable
					.flatMapSingle(conn -> conn.writeCharacteristic(COMMAND_CHARACTERISTIC, REQUEST_STOP.getCode().getBytes()))
					.take(1)
					.doOnNext(message ->
					{
						connectionObservable
								.flatMapSingle(conn -> conn.writeCharacteristic(COMMAND_CHARACTERISTIC, REQUEST_RESTART_DEVICE.getCode().getBytes()))
								.take(1)
								.timeout(1, TimeUnit.SECONDS)
								.subscribe(
										bytes -> Log.v(TAG, "Finished RESTART command with success"),
										error -> Log.v(TAG, "Finished RESTART command with error"));
					})
					.subscribe(
							bytes -> triggerDisconnect(),
							error -> triggerDisconnect());
		}
	}

	@Override
	public IbacRequestV1_5 mapColorToRequest(Integer targetResourceColor) {
		switch (targetResourceColor) {
			case Color.RED:
				return REQUEST_LED_RED;
			case Color.GREEN:
				return REQUEST_LED_GREEN;
			case Color.BLUE:
				return REQUEST_LED_BLUE;
			case Color.MAGENTA:
				return REQUEST_LED_PINK;
			case Color.CYAN:
				return REQUEST_LED_BLUE;
			default:
				return REQUEST_LED_BLUE;
		}
	}


	private boolean isConnected() {
		return mBleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
	}

	private void triggerDisconnect() {
		// Cancels the notification stream, pending writes and this object's connection
		// subscription together.
		if (!mDisposables.isDisposed()) {
			mDisposables.dispose();
		}
		// The raw GATT connection opened in connect() is released with the rest.
		if (mGatt != null) {
			mGatt.close();
		}
	}

	/**
	 * Reads the last four payload bytes as ASCII hex digits. Example: if they are the characters
	 * 0, 1, F and 4, allData ends in 30314634, hexToAscii gives "01F4", and the result is 500.
	 * Digits that do not parse flag an error, raise alert 10, turn the LED red, shut the device
	 * down and return 0.
	 */
	private long parseStoredValue(String allData) {
		try {
			String storedValueHex = ConvertUtils.hexToAscii(allData.substring(allData.length() - 8));
			return Long.parseLong(storedValueHex, 16);
		} catch (NumberFormatException nfe) {
			Log.e(TAG, "Wrong flow calibration value: ", nfe);
			if (mDataProcessor != null) {
				mDataProcessor.setErrorOccured();
			}
			mListener.alert(10);
			writeCharacteristic(REQUEST_LED_RED.getCode().getBytes());
			disconnectAndTurnOffDevice();
			return 0;
		}
	}
}
