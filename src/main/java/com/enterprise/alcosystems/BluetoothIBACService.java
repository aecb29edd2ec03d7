package com.enterprise.alcosystems;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.enterprise.alcosystems.MessageUtils.Actions.ALSYSDataPacketBlowingAction;
import com.enterprise.alcosystems.MessageUtils.Actions.CaptureAction;
import com.enterprise.alcosystems.MessageUtils.Actions.CaptureAction2;
import com.enterprise.alcosystems.MessageUtils.Actions.GetIBACCalibrationVersionAction;
import com.enterprise.alcosystems.MessageUtils.Actions.GetIBACDeviceVersionAction;
import com.enterprise.alcosystems.MessageUtils.Actions.ShutdownAction;
import com.enterprise.alcosystems.MessageUtils.BluetoothMessageChannel;
import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.MessageProcessor;
import com.enterprise.alcosystems.MessageUtils.MessageProcessorStates;
import com.enterprise.alcosystems.MessageUtils.Messages;
import com.enterprise.alcosystems.MessageUtils.Rule;
import com.enterprise.alcosystems.MessageUtils.SuccessRule;
import com.enterprise.alcosystems.openAndroid.IBACDataListener;
import com.enterprise.alcosystems.openAndroid.RxAndroidBleConnection;
import com.enterprise.alcosystems.openAndroid.model.IBACDevice;
import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.VersionConstant;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Connects to an IBAC breathalyzer over classic RFCOMM or BLE, depending on the address prefix. It
 * reports state changes to the UI Handler, and on the classic path feeds protocol messages through
 * a rule-driven MessageProcessor.
 */
public class BluetoothIBACService
{
	// Debugging
	private static final String TAG = BluetoothIBACService.class.getSimpleName();
	
	// Serial Port Profile UUID
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		
	// Member fields
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private IBACDataListener mListener;
	private ConnectThread mConnectThread;
	private int mState;
	private boolean mStopped = false;
	private BluetoothDevice mDevice;

	private final Context mContext;
	private IBACDevice mIBACDevice;
	private RxAndroidBleConnection mRxAndroidBleConnection;

	// We will use this object to receive messages and dispatch commands
	private MessageProcessor mMessageProcessor;

	// These variables will hold all of the information about the
	// breathalyzer protocol
	private IBACMessage mIBACMessages[];
	private Rule mIBACRules[];

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0;       // we're doing nothing
	public static final int STATE_LISTEN = 1;     // now listening for incoming connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3;  // now connected to a remote device

	/**
	 * This count is also the first value handed to getSocket, so it chooses which socket strategy
	 * the first attempt uses.
	 */
	private final static int CONNECTION_ATTEMPS = 3;

	/**
	 * Each Rule reads as (current state, incoming message, next state, action, reply to send). The
	 * ResponseStopBlowing rule keeps TEST_IN_PROGRESS so later photo and result messages still
	 * match.
	 */
	private void initializeRules(final Handler handler)
	{
		// Here we initialize all of the protocol rules. These rules tell
		// us how to respond to messages from IBAC. This code is effectively
		// a very long switch statement, expressed as data rather than code

		// (CurrentState, IncomingMessage, NextState, Action, MessageToSend)
		// Note: if Action is null, we only transition to the next state

		// Note: the "SuccessRule" is used for rules that indicate success.
		mIBACRules = new Rule[]{
				// MessageProcessorStates.NOT_CONNECTED are rules of connection

				// in response to RequestAccFirmware, get the device version, next state is WAITING_FOR_DATE_ACC
				new Rule(MessageProcessorStates.NOT_CONNECTED,
						Messages.RequestAccFirmware,
						MessageProcessorStates.WAITING_FOR_DATE_ACC,
						new GetIBACDeviceVersionAction(),
						Messages.CurrentDateMsg),

				// in response to DateAccMessage, get the calibration version, next state is CONNECTED
				new Rule(MessageProcessorStates.WAITING_FOR_DATE_ACC,
						Messages.DateAccMessage,
						MessageProcessorStates.CONNECTED,
						new GetIBACCalibrationVersionAction()),

				// in response to DefaultAccMessage, do nothing, next state is CONNECTED
				new Rule(MessageProcessorStates.WAITING_FOR_DATE_ACC,
						Messages.DefaultAccMessage,
						MessageProcessorStates.CONNECTED,
						null),

                // in response to ResponsePleaseWait, next state is WAITING_FOR_RESPONSE
                new Rule(MessageProcessorStates.CONNECTED,
                        Messages.ResponsePleaseWait,
                        MessageProcessorStates.WAITING_FOR_RESPONSE,
                        null, Messages.DefaultAccMessage),

                new Rule(MessageProcessorStates.CONNECTED,
                        Messages.RequestAccFirmware,
                        MessageProcessorStates.CONNECTED,
                        null, Messages.DefaultAccMessage),

                // in response to ResponseReady, next state is READY
                new Rule(MessageProcessorStates.WAITING_FOR_RESPONSE,
                        Messages.ResponseReady,
                        MessageProcessorStates.READY,
                        null, Messages.DefaultAccMessage),

                // in response to ResponseTestInProgress, send blowing (aka test), next state is TEST_IN_PROGRESS
                new Rule(MessageProcessorStates.READY,
                        Messages.ResponseTestInProgress,
                        MessageProcessorStates.TEST_IN_PROGRESS,
                        new ALSYSDataPacketBlowingAction(handler), Messages.DefaultAccMessage),

				// Capturing the photo from IBAC
				new Rule(MessageProcessorStates.TEST_IN_PROGRESS,
						Messages.PhotoCapture,
						MessageProcessorStates.TEST_IN_PROGRESS,
						new CaptureAction(handler),
						Messages.DefaultAccMessage),

				new Rule(MessageProcessorStates.TEST_IN_PROGRESS,
						Messages.PhotoCapture2,
						MessageProcessorStates.TEST_IN_PROGRESS,
						new CaptureAction2(handler),
						Messages.DefaultAccMessage),

				// in response to ResponseTestResultSuccess, next state is TEST_RECEIVED
                new SuccessRule(MessageProcessorStates.TEST_IN_PROGRESS,
                        Messages.ResponseTestResultSuccess,
                        MessageProcessorStates.TEST_RECEIVED,
                        null, Messages.DefaultAccMessage),

                // in response to ResponseStopBlowing, shutdown, next state is TEST_IN_PROGRESS
                // Note: the delay gives IBAC some time to finish
                // before we shutdown connection
                new Rule(MessageProcessorStates.TEST_IN_PROGRESS,
                        Messages.ResponseStopBlowing,
                        MessageProcessorStates.TEST_IN_PROGRESS,
                        new ShutdownAction(handler, 5, false), Messages.DefaultAccMessage),

				// AlcoholConcentrationOutOfBounds
                new Rule(MessageProcessorStates.TEST_IN_PROGRESS,
                        Messages.ResponseAlcoholConcentrationOutOfBounds,
                        MessageProcessorStates.ERROR,
                        null, Messages.DefaultAccMessage),

                // Blow was too long or too strong
                new Rule(MessageProcessorStates.TEST_IN_PROGRESS,
                        Messages.ResponseTestResultBlowWasTooLongOrStrong,
                        MessageProcessorStates.ERROR,
                        null, Messages.DefaultAccMessage),

                // Blow was too short or too weak
                new Rule(MessageProcessorStates.TEST_IN_PROGRESS,
                        Messages.ResponseTestResultBlowWasTooShortOrWeak,
                        MessageProcessorStates.ERROR,
                        null, Messages.DefaultAccMessage)
		};
	}

	/**
	 * This list is handed to the MessageProcessor together with the rules.
	 */
	private void initializeMessages()
	{
		// Known IBAC messages
		mIBACMessages = new IBACMessage[]{
				// MessageUtils protocol
				Messages.RequestTestMode,
				Messages.RequestAccFirmware,
				Messages.DefaultAccMessage,

				Messages.CurrentDateMsg,
				Messages.ResponsePleaseWait,
				Messages.ResponseReady,
				Messages.ResponseTestInProgress,
				Messages.ResponseTestResultSuccess,
				Messages.ResponseStopBlowing,
				Messages.ResponseTestResultBlowWasTooShortOrWeak,
				Messages.ResponseTestResultBlowWasTooLongOrStrong,
				Messages.ResponseAlcoholConcentrationOutOfBounds,
				Messages.PhotoCapture,
				Messages.PhotoCapture2,
				Messages.RequestHeating,
				Messages.RequestCalibration
		};
	}

	/**
	 * Constructor. Prepares a new IBAC service session.
	 * @param context  The UI Activity Context
	 * @param handler  A Handler to send messages back to the UI Activity
	 * @param listener  Listener for data from BLE devices
	 */
	public BluetoothIBACService(final Context context, final Handler handler, IBACDataListener listener) {
		// initializeMessages and initializeRules must run before the MessageProcessor is built,
		// because it receives both arrays. The handler is passed on to the actions that report to
		// the UI.
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
		mListener = listener;

		// Create the list of known IBAC messages.
		this.initializeMessages();

		// Initialize the rules that are specific to the IBAC breathalyzer.
		this.initializeRules(handler);

		// Finally, we may create our message processor.
		this.mMessageProcessor = new MessageProcessor(this.mIBACMessages, this.mIBACRules);
	}

	/**
	 * Set the current state of the connection
	 * @param state  An integer defining the current connection state
	 */
	private synchronized void setState(final int state) {
		// The UI gets what 1 with arg1 set to the new state and arg2 set to -1. Nothing is sent
		// once stop() has set mStopped.
		mState = state;
		
		// Give the new state to the Handler so the UI Activity can update
		if (!mStopped)
			mHandler.obtainMessage(1, state, -1).sendToTarget();
}

	public void reset()
	{
		// Clearing mStopped lets state updates reach the UI again before the reconnect to the last
		// classic device.
		mStopped = false;
		setState(STATE_NONE);

		if (this.mConnectThread != null)
		{
			this.mConnectThread.interrupt();
		}

		if (this.mDevice != null)
		{
			connect(mDevice);
		}
	}

	/**
	 * Same as reset(), but without reconnecting.
	 */
	public void resetAndQuit()
	{
		this.mStopped = false;
		this.setState(STATE_NONE);

		if (this.mConnectThread != null)
		{
			this.mConnectThread.interrupt();
		}
	}

	/**
	 * Return the current connection state.
	 */ 
	public synchronized int getState() {
		return mState;
	}

	/**
	 * Start the service in listening state.
	 */
	public synchronized void start() {
		mStopped = false;

		// Update UI title
		setState(STATE_LISTEN);

	}

	/**
	 * Stop all threads and connections
	 */
	public synchronized void stop() {
		Log.d(TAG, "Got signalled to shut down");
		// Set first so the STATE_NONE update at the end, and any later connected or
		// connectionFailed from the connect thread, send nothing to the UI.
		mStopped = true;
		
		if (mConnectThread != null) {
			Log.d(TAG, "Interrupting connection thread");
			mConnectThread.interrupt();
		}

		mMessageProcessor.dispose();

		if (mRxAndroidBleConnection != null)
		{
			mRxAndroidBleConnection.disconnectAndTurnOffDevice();
		}

		setState(STATE_NONE);
	}

	/**
	 * Initiate a connection to a remote device: BLE devices through
	 * RxAndroidBleConnection, classic devices through ConnectThread.
	 * @param device  The BluetoothDevice to connect
	 */
	public synchronized void connect(BluetoothDevice device) {
		mStopped = false;
		Log.d("IBAC_BT_MESSAGE_SERVICE", String.format("Connecting to:%s", device));
		if (mMessageProcessor != null) {
			// The same processor instance is reused. connected() gives it a new message channel
			// once the classic socket is open.
			mMessageProcessor.dispose();
		}

		// BLE devices have addresses starting with 80:EA:CA
		if (device.getAddress().startsWith(VersionConstant.IBAC_DEVICE_ADDRESS_V1_5)) {
			// The BLE path does not set mDevice, mState or mConnectThread, so reset() does not
			// reconnect a BLE device.
			mIBACDevice = new IBACDevice(device);
			mRxAndroidBleConnection = new RxAndroidBleConnection(mContext, mIBACDevice.getDeviceAddress(), mListener);
			mRxAndroidBleConnection.connect();
		}
		else { //Old Classic BT device
			// Kept so reset() can reconnect the same classic device.
			this.mDevice = device;

			// Start the thread to connect with the given device
			setState(STATE_CONNECTING);
			mConnectThread = new ConnectThread(device);
			mConnectThread.start();
		}
	}

	/**
	 * Hand the connected socket to the message processor and notify the UI Activity
	 * @param socket  The BluetoothSocket on which the connection was made
	 * @param device  The BluetoothDevice that has been connected
	 */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		Log.d(TAG, "connected");

		mMessageProcessor.dispose();

		try {

			// Give the message processor this new message channel.
			BluetoothMessageChannel tmpChannel = new BluetoothMessageChannel(socket);
			// The channel is attached before RequestTestMode is sent, because sendMessage writes
			// through this channel.
			this.mMessageProcessor.setMessageChannel(tmpChannel);

			//Initiate the handshake process upon connect
			this.mMessageProcessor.sendMessage(Messages.RequestTestMode);
		}
		catch (Exception e){
			ALLogging.e("connected Exception:\n", e);
			connectionFailed();
			return;
		}

		// Send the name of the connected device back to the UI Activity
		if (!mStopped) {
			// What 4 carries the connected device's name under the key "device_name".
			Message msg = mHandler.obtainMessage(4);
			Bundle bundle = new Bundle();
			bundle.putString("device_name", device.getName());
			msg.setData(bundle);
			mHandler.sendMessage(msg);

			setState(STATE_CONNECTED);
		}
	}

	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	private void connectionFailed() {
		setState(STATE_NONE);

		// Send a failure message back to the Activity
		if (!mStopped) {
			// What 5 reports a failed connection, with "uimsg" set to 0.
			Message msg = mHandler.obtainMessage(5);
			Bundle bundle = new Bundle();
			bundle.putInt("uimsg", 0);

			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * This thread runs while attempting to make an outgoing connection
	 * with a device. It runs straight through; the connection either
	 * succeeds or fails.
	 */
	private class ConnectThread extends Thread {
		/**
		 * Shadows the outer mDevice. Inside this thread mDevice is always the device given to this
		 * attempt.
		 */
		private final BluetoothDevice mDevice;
		private boolean mHasConnected = false;

		private boolean mCanceled = false;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			int attemptCnt = CONNECTION_ATTEMPS;

			try
			{
				// The loop ends when the attempts run out, a connect succeeds, or mCanceled is
				// set.
				while (attemptCnt > 0 && !mHasConnected && !mCanceled)
				{
					Log.d(TAG, String.format("BT connection attempts left: %d", attemptCnt));
					// Attempts pass 3, then 2, then 1, so getSocket tries socket strategies in
					// that order and the final attempt uses case 1.
					tryToConnect(attemptCnt--);
					// The pause also runs after a successful attempt. An interrupt during the
					// pause throws InterruptedException, which ends run without calling
					// connectionFailed.
					Thread.sleep(1000);
				}

				if (mCanceled || !mHasConnected)
				{
					connectionFailed();
				}
			}
			catch (InterruptedException ie)
			{

			}
		}

		private void tryToConnect(int cnt){
			BluetoothSocket socket = this.getSocket(cnt);
			// Cancel discovery because it will slow down a connection
			if (mAdapter.isDiscovering()) {
				mAdapter.cancelDiscovery();
			}

			// Make a connection to the BluetoothSocket
			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				socket.connect();
				// Set before connected() so the retry loop in run stops even if connected throws.
				mHasConnected = true;

				// stop may have run, or a newer connect replaced this thread, while socket.connect()
				// was blocking, so both are checked again before handing over the socket. An
				// unwanted socket is closed.
				if (!mStopped && mConnectThread == ConnectThread.this)
					connected(socket, mDevice);
				else
					socket.close();
			} catch (IOException e) {
				//list all IOExceptions which you do not want to log and
				//react on them, e.g. for doing reconnects
				if ("Connection refused".equals(e.getMessage())) {mCanceled = false;}
				if ("Connection timed out".equals(e.getMessage())) {mCanceled = false;}
				if ("Host is down".equals(e.getMessage())) {mCanceled = false;}
				if ("Device or resource busy".equals(e.getMessage())) {
					Log.d(TAG, "socket.connect() failed.");
				}
				try {
					Log.d(TAG, "socket.close()");
					socket.close();
					//If socket.connect() fails then unpair and remove the device from Bluetooth manager
					this.unpairDevice(mDevice);
				} catch (IOException e2) {
					ALLogging.i("socket.close() Exception:\n" + e2.toString());
				}
			}
			catch (Exception e){
				// Failures other than IOException, such as a null socket, are only logged. The
				// loop in run still goes on.
				ALLogging.e("tryToConnect Exception:\n", e);
			}
			finally {
				// Locks on the outer service because connect and stop read and write
				// mConnectThread while holding that same lock. The reference is kept until the
				// last attempt, so stop and reset can still interrupt the retries, and a newer
				// thread's reference is never cleared.
				synchronized (BluetoothIBACService.this) {
					if (mConnectThread == ConnectThread.this && (mHasConnected || cnt <= 1))
						mConnectThread = null;
				}
			}
		}

		private void unpairDevice(BluetoothDevice device) {
			try {
				Log.d("sam22", "Start Un-Pairing...");
				// removeBond is called by reflection because it is not in the public
				// BluetoothDevice API.
				Method m = device.getClass().getMethod("removeBond", (Class[]) null);
				m.invoke(device, (Object[]) null);
				Log.d("sam22", "Un-Pairing finished.");
			} catch (Exception e) {
				ALLogging.e("unpairDevice Exception:\n", e);
			}
		}

		private BluetoothSocket getSocket(int cnt){
			BluetoothSocket socket = null;
			try {
				switch (cnt)
				{
					case 1:
						// SDK_INT above 9 means API 10 or later, where
						// createInsecureRfcommSocketToServiceRecord is public. Older releases fall
						// back to RFCOMM channel 1 by reflection.
						if (Build.VERSION.SDK_INT > 9)
							socket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
						else
							socket = (BluetoothSocket) mDevice.getClass().getMethod("createInsecureRfcommSocket", int.class).invoke(mDevice, 1);

						break;

					case 2:
						if (Build.VERSION.SDK_INT > 9)
							socket = (BluetoothSocket) mDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class).invoke(mDevice, MY_UUID);
						else
							socket = (BluetoothSocket) mDevice.getClass().getMethod("createInsecureRfcommSocket", int.class).invoke(mDevice, 1);
						break;

					// Case 3 falls through to case 4. Both open an insecure RFCOMM socket on
					// channel 1 by reflection.
					case 3:

					case 4:
						socket = (BluetoothSocket) mDevice.getClass().getMethod("createInsecureRfcommSocket", int.class).invoke(mDevice, 1);
						break;

					default:
						break;
				}

			} catch (Exception e){
				ALLogging.e("getSocket Exception:\n", e);
			}
			// Returns null when reflection fails or cnt matches no case. tryToConnect then throws
			// NullPointerException, which its generic catch logs.
			return socket;
		}

		public String toString()
		{
			return new StringBuilder(32)
					.append("ConnectThread")
					.append("{mDevice=").append(mDevice)
					.append(", hasConnected=").append(mHasConnected)
					.append('}')
					.toString();
		}
	}


// Allow others (specifically, the BluetoothActivity) to access the message
// processor to allow messages from the GUI to be sent to the breathalyzer
	public synchronized MessageProcessor getMessageProcessor() 
	{
		return mMessageProcessor;
	}
}
