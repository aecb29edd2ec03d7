/*
 * Drives one breath test from this screen. onCreate wires the Bluetooth service, its message
 * processor and the location manager, then registers the user, which ends in the device picker;
 * onActivityResult connects to the picked device. Classic devices report through mHandler and
 * mStateListener, 1.5 devices through the IBACDataListener methods, and both paths fill the
 * BlowSample held by ALApp and open ShowResultActivity. Status text goes through setStatus because
 * many of these callbacks arrive off the main thread.
 */
package com.enterprise.alcosystems;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.MessageProcessorStates;
import com.enterprise.alcosystems.MessageUtils.SuccessRule;
import com.enterprise.alcosystems.MessageUtils.interfaces.IProcessorStateListener;
import com.enterprise.alcosystems.location.ALLocationManager;
import com.enterprise.alcosystems.openAndroid.IBACDataListener;
import com.enterprise.alcosystems.openAndroid.model.IBACDevice;
import com.enterprise.alcosystems.utility.ALDoubleTapListener;
import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.ALSharedPreferences;
import com.enterprise.alcosystems.utility.BitmapUtils;
import com.enterprise.alcosystems.utility.SessionUtils;
import com.enterprise.alcosystems.utility.VersionConstant;
import com.enterprise.alcosystems.welcome.LoginViewPro;
import com.enterprise.alcosystems.welcome.WelcomeView;
import com.enterprise.alcosystems.welcome.WelcomeViewPro;

import java.util.Date;

/**
 * Launcher screen. It registers the user on the first start, lets the user pick a breathalyzer,
 * runs the breath test through BluetoothIBACService (classic devices report through the Handler
 * and the MessageProcessor, 1.5 devices through IBACDataListener), takes the tester's photo,
 * follows the location and opens ShowResultActivity with the shared BlowSample.
 */
public class ConnectActivity extends Activity implements IBACDataListener {

    private static final String TAG = "IBAC ConnectActivity";
    /**
     * Tells the device picker's result apart in onActivityResult.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;

    /**
     * Set in onCreate and cleared in onDestroy. isRunning treats null as "screen gone".
     */
    private static ConnectActivity instance;

    private TextView mStatusTextView;
    private TextView mLedTextView;
    /**
     * Obtained from ALApp in onCreate; each test callback writes its value, time, photo path or
     * location into it.
     */
    private BlowSample mBlowSample;
    /**
     * Created in onCreate with mHandler and this screen as its 1.5 listener; stopped in onDestroy
     * and at the end of a classic test.
     */
    private BluetoothIBACService mIBACService;
    private ALLocationManager mLocationManager;

    /**
     * Receives the what-codes of BluetoothIBACService and its actions on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only the what-codes listed below change the screen; any other code reaches default
            // and is ignored.
            switch (msg.what) {
                case 1:
                    // Connection states in arg1 other than these two leave the status as it is.
                    if (msg.arg1 == BluetoothIBACService.STATE_CONNECTING) {
                        setStatus(getString(R.string.status_connecting));
                    } else if (msg.arg1 == BluetoothIBACService.STATE_NONE) {
                        setStatus(getString(R.string.status_not_connected));
                    }
                    break;
                case 4:
                    // The device name is read from the message's data bundle under the key
                    // device_name.
                    setStatus(getString(R.string.status_connected_to, msg.getData().getString("device_name")));
                    break;
                case 5:
                    setStatus(getString(R.string.connection_failed));
                    break;
                case 22:
                    setStatus(getString(R.string.blow_now));
                    break;
                case 17:
                case 23:
                    takePhoto();
                    break;
                case 13:
                    // The device said stop blowing 5 s ago: the classic test is over
                    mIBACService.stop();
                    showResult();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called on the channel's reader thread, so the screen is only touched through setStatus.
     */
    private final IProcessorStateListener mStateListener = new IProcessorStateListener() {
        @Override
        public void stateChanged(MessageProcessorStates oldState, MessageProcessorStates newState) {
            switch (newState) {
                case CONNECTED:
                    // The current date message just told the device its LED code
                    final String ledName = SessionUtils.SESSION_LED.name();
                    // The LED name is read on the reader thread into a final local; showLedColor
                    // writes views directly, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLedColor(ledName);
                        }
                    });
                    break;
                case TEST_RECEIVED:
                    // The value is parsed from the last message of the processor's sequence. The
                    // result screen is not opened here; the classic flow opens it on the Handler's
                    // stop code.
                    IBACMessage result = mIBACService.getMessageProcessor().getMessageSequence().getLastMessage();
                    mBlowSample.setSampleValue(SuccessRule.parseValue(result));
                    mBlowSample.setTimeStamp(new Date());
                    break;
                case ERROR:
                    // Reuses the user-message path: the argument is not read, and the status shows
                    // the processor's last user message, if there is one.
                    messageReceived(null);
                    break;
                default:
                    break;
            }
        }

        /**
         * The text is the matched rule's message, such as "stop blowing"; the incoming frame carries
         * none.
         */
        @Override
        public void messageReceived(IBACMessage message) {
            // A null last user message or an empty description leaves the current status on
            // screen.
            IBACMessage userMessage = mIBACService.getMessageProcessor().getLastUserMessage();
            String text = userMessage == null ? null : userMessage.getDescription(getResources());
            if (!TextUtils.isEmpty(text)) {
                setStatus(text);
            }
        }
    };

    /**
     * Goes by the static instance, so it turns true in onCreate and false in onDestroy.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Returns null once the screen is destroyed, so callers must check for null.
     */
    public static ConnectActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        // Published before the service and registration start, so isRunning is already true when
        // their callbacks arrive.
        instance = this;
        // Fetched before any listener is wired, since the location, Handler and state callbacks
        // all write into it.
        mBlowSample = ALApp.getInstance().getBlowSample();
        mStatusTextView = findViewById(R.id.status_text);
        mLedTextView = findViewById(R.id.led_text);
        // A double tap on the status opens the Bluetooth message log
        mStatusTextView.setOnTouchListener(new ALDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                startActivity(new Intent(ConnectActivity.this, LogActivity.class));
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDiscovery();
            }
        });
        // The request is asynchronous: onCreate carries on while the system dialog shows.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 0);

        // Each new fix overwrites the sample's latitude, longitude and accuracy, stored as decimal
        // strings.
        mLocationManager = new ALLocationManager(this) {
            @Override
            public void onLocationObtained(Location location) {
                mBlowSample.setLocationCoordinatesLat(String.valueOf(location.getLatitude()));
                mBlowSample.setLocationCoordinatesLong(String.valueOf(location.getLongitude()));
                mBlowSample.setLocationAccuracy(String.valueOf(location.getAccuracy()));
            }
        };

        mIBACService = new BluetoothIBACService(this, mHandler, this);
        // Registered before startRegistration, which can go straight on to discovery and a
        // connection.
        mIBACService.getMessageProcessor().registerStateListener(mStateListener);

        startRegistration();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocationManager.onResume();
        // The dialog appears on every resume while no updates run, so returning from settings with
        // location still off shows it again.
        if (!mLocationManager.isRequestingLocationUpdates()) {
            // Neither GPS nor network location is on: offer the location settings
            mLocationManager.showAlertDialog(this, getString(R.string.gps_disabled_title),
                    R.string.button_settings, R.string.button_cancel, getString(R.string.gps_disabled_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mLocationManager.turnOnGPS(ConnectActivity.this);
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Cleared before the service and GPS stop, so isRunning is already false while they shut
        // down.
        instance = null;
        mIBACService.stop();
        stopGPSHandling();
    }

    /**
     * The saved phone number skips the welcome dialog. The Pro edition logs in on every start.
     */
    private void startRegistration() {
        // In the Pro edition the welcome dialog's file name is not used; only the login's phone
        // number and password reach the sample.
        if (BuildConfig.ENABLE_PRO) {
            new WelcomeViewPro(this) {
                @Override
                public void onDataAvailable(String fileName) {
                    new LoginViewPro(ConnectActivity.this) {
                        @Override
                        public void onDataAvailable(String phoneNumber, String password) {
                            mBlowSample.setTelephoneNumber(phoneNumber);
                            mBlowSample.setPassword(password);
                            startDiscovery();
                        }
                    };
                }
            };
            return;
        }
        // Other editions register once: a stored phone number is reused, and only a missing one
        // brings up WelcomeView.
        String phoneNumber = ALSharedPreferences.getsInstance().getLastPhoneNumber();
        if (phoneNumber == null) {
            new WelcomeView(this) {
                @Override
                public void onDataAvailable(String phoneNumber) {
                    mBlowSample.setTelephoneNumber(phoneNumber);
                    startDiscovery();
                }
            };
        } else {
            mBlowSample.setTelephoneNumber(phoneNumber);
            startDiscovery();
        }
    }

    private void startDiscovery() {
        // The picked device comes back in onActivityResult under REQUEST_CONNECT_DEVICE.
        startActivityForResult(new Intent(this, BluetoothIBACDiscovery.class), REQUEST_CONNECT_DEVICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of any other request are ignored here.
        if (requestCode != REQUEST_CONNECT_DEVICE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            // A cancelled picker leaves the service unconnected; the search button reopens the
            // picker.
            setStatus(getString(R.string.no_device_selected));
            return;
        }
        String address = data.getStringExtra(BluetoothIBACDiscovery.EXTRA_DEVICE_ADDRESS);
        // Stored before isIBACVersion_V1_5, which reads the address back from the sample.
        mBlowSample.setMacAddress(address);
        if (isIBACVersion_V1_5()) {
            // A 1.5 device is told a new colour at the end of each blow
            ALSharedPreferences.getsInstance().setRandomColorForLed();
            // Shows the newly stored colour on this screen as well.
            showLedColor(SessionUtils.getColorString(ALSharedPreferences.getsInstance().getRandomColorForLed()));
        }
        // getRemoteDevice throws IllegalArgumentException if the address is not a valid Bluetooth
        // address.
        mIBACService.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    public boolean isIBACVersion_V1_5() {
        // Gives a valid answer only after onActivityResult has stored the address, since it reads
        // the MAC from the sample.
        return mBlowSample.getMacAddress().startsWith(VersionConstant.IBAC_DEVICE_ADDRESS_V1_5);
    }

    public void stopGPSHandling() {
        // onDestroy calls this too, so location updates stop when the screen goes.
        mLocationManager.onStop();
    }

    private void setStatus(final String text) {
        // Callbacks come from service threads, so the text is set on the UI thread; runOnUiThread
        // runs it at once when already on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusTextView.setText(text);
            }
        });
    }

    private void showLedColor(String ledName) {
        // Writes views directly, so it must run on the UI thread; ledName must be a key of
        // SessionUtils.colorMap, whose value gives the background colour.
        mLedTextView.setText(getString(R.string.led_color, ledName));
        mLedTextView.setBackgroundColor(SessionUtils.colorMap.get(ledName));
    }

    private void showResult() {
        startActivity(new Intent(this, ShowResultActivity.class));
    }

    /**
     * Takes the tester's photo with the front camera when there is one. The display bitmap is
     * saved and its path goes into the BlowSample.
     */
    private void takePhoto() {
        // Returns early with only a log entry, so a phone without a camera finishes the test
        // without a photo.
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            ALLogging.e("takePhoto: no camera");
            return;
        }
        final Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera 0 is the fallback when no camera faces front; isFacingCamera is reset first so it
        // never keeps the previous test's value.
        int cameraId = 0;
        Session.isFacingCamera = false;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                Session.isFacingCamera = true;
                break;
            }
        }
        // Re-read because, with no front camera, the loop leaves info holding the last camera
        // queried. With two back cameras it would hold camera 1 while camera 0 is opened, and
        // info.orientation rotates the photo below.
        Camera.getCameraInfo(cameraId, info);
        try {
            Camera camera = Camera.open(cameraId);
            // The preview must be running before takePicture is called.
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Released first, since the picture is already in data.
                    camera.release();
                    Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Both the original and the rotated display bitmap are kept in ALApp; only the
                    // display one is passed to savePhotos.
                    ALApp.getInstance().setTestResultBitmapOriginal(original);
                    Bitmap display = BitmapUtils.processBitmap(original, info.orientation);
                    ALApp.getInstance().setDisplayResultBitmap(display);
                    BitmapUtils.savePhotos(ConnectActivity.this, display);
                    // The path is built from the files directory here, not returned by savePhotos.
                    mBlowSample.setImagePath(String.format("%s/photos/Captured.jpg", getFilesDir().getAbsolutePath()));
                }
            });
        } catch (Exception e) {
            // Failures to open, preview or capture are logged, and the test goes on without a
            // photo.
            ALLogging.e("takePhoto Exception:\n", e);
        }
    }

    /****************************** IBACDataListener (1.5 devices) ******************************/

    @Override
    public void connecting(IBACDevice iBACDevice) {
        setStatus(getString(R.string.status_connecting));
    }

    @Override
    public void connected(IBACDevice device) {
        // Shows the device's address where the classic path shows its name.
        setStatus(getString(R.string.status_connected_to, device.getDeviceAddress()));
    }

    @Override
    public void ready() {
        setStatus(getString(R.string.blow_now));
    }

    @Override
    public void capturePhoto() {
        // The same capture that the classic path's Handler codes start.
        takePhoto();
    }

    @Override
    public void stopBlowing() {
        setStatus(getString(R.string.stop_blowing));
    }

    @Override
    public void handleResult(double controledResultValue) {
        // The 1.5 path sets the value and time and opens the result at once; the classic path
        // waits for the Handler's stop code.
        mBlowSample.setSampleValue(controledResultValue);
        mBlowSample.setTimeStamp(new Date());
        showResult();
    }

    @Override
    public void alert(int errorCode) {
        // Codes other than these four leave the status unchanged.
        switch (errorCode) {
            case 0:
                setStatus(getString(R.string.connection_lost));
                break;
            case 10:
                setStatus(getString(R.string.device_error));
                break;
            case 11:
                setStatus(getString(R.string.stopped_blowing_too_early));
                break;
            case 12:
                setStatus(getString(R.string.mouth_alcohol));
                break;
            default:
                break;
        }
    }
}
