package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the 1.5 (BLE) breathalyzer, a device, through Robolectric's Bluetooth GATT shadows.
 * Each GATT connection to its address gets the command and response characteristics; commands
 * written to it are recorded. "#G0" and "#G1" are answered with the flow and alcohol calibration
 * values as four ASCII hex digits, and "#M14" starts measuring: every FRAME_MILLIS on the main
 * looper's clock a frame of cell, pressure and temperature (three bytes each), shaped like a blow:
 * a resting baseline, the pressure of the flow for blowFrames frames, then falling off, while the
 * cell rises toward the alcohol level and falls back after the blow. "#m" stops measuring.
 */
public class BleBreathalyzerStub {

    public static final UUID SERVICE = UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100");
    public static final UUID COMMAND = UUID.fromString("1f1e1d1c-1b1a-1918-1716-151413121110");
    public static final UUID RESPONSE = UUID.fromString("3F3E3D3C-3B3A-3938-3736-353433323130");
    public static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final long FRAME_MILLIS = 20;

    private static final int BASELINE_FRAMES = 110;
    private static final int CELL_BASE = 5000;
    private static final int PRESSURE_BASE = 1000;

    public long flowCalibration = 0x0150;
    public long alcoholCalibration = 0x0400;
    /** How far the cell rises above its rest level at the peak; 0 is a sober tester. */
    public double alcohol = 120;
    /** The pressure of the flow above rest. */
    public int flowPressure = 600;
    public int blowFrames = 250;
    /** How much of the flow pressure is left each frame after the blow; 0 stops it at once. */
    public double pressureFall = 0.95;
    /** How slowly the cell falls back after the blow (frames per e-fold); mouth alcohol lingers. */
    public double cellFallFrames = 50;
    /** Tenths of a degree. */
    public int temperature = 250;

    /** Every command the app wrote, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Every GATT connection the app opened to it. */
    public final List<BluetoothGatt> connections = new CopyOnWriteArrayList<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mMeasuring;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mResponse;

    public BleBreathalyzerStub(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** The link drops, as when the device is switched off or out of range. */
    public void dropConnection() {
        mMeasuring = false;
        mMainHandler.post(() -> mAppCallback.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    public boolean isMeasuring() {
        return mMeasuring;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        connections.add(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(RESPONSE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        response.addDescriptor(new BluetoothGattDescriptor(NOTIFY_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(response);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(response);

        BluetoothGattCallback app = shadow.getGattCallback();
        // sees each write before the app's callback does
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                mGatt = g;
                mAppCallback = app;
                mResponse = response;
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                onCommand(new String(characteristic.getValue(), StandardCharsets.US_ASCII));
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        mMainHandler.post(gatt::connect);
    }

    private void onCommand(String command) {
        commands.add(command);
        switch (command) {
            case "#G0":
                answer(String.format("G0%04X", flowCalibration));
                break;
            case "#G1":
                answer(String.format("G1%04X", alcoholCalibration));
                break;
            case "#M14":
                mMeasuring = true;
                mMainHandler.postDelayed(() -> sendFrame(0), FRAME_MILLIS);
                break;
            case "#m":
                mMeasuring = false;
                break;
            default:
                break;
        }
    }

    /** The device takes a radio round trip (real time) to answer. */
    private void answer(String reply) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            mMainHandler.post(() -> notifyApp(reply.getBytes(StandardCharsets.US_ASCII)));
        }).start();
    }

    private void sendFrame(int index) {
        if (!mMeasuring) {
            return;
        }
        notifyApp(measuringFrame(index));
        mMainHandler.postDelayed(() -> sendFrame(index + 1), FRAME_MILLIS);
    }

    private void notifyApp(byte[] value) {
        mResponse.setValue(value);
        mAppCallback.onCharacteristicChanged(mGatt, mResponse, value);
    }

    /** "M1", then cell, pressure and temperature, three bytes each. */
    public byte[] measuringFrame(int index) {
        int t = index - BASELINE_FRAMES;                    // frames since the blow began
        double pressure = 0;
        double cell = 0;
        if (t >= 0 && t < blowFrames) {
            pressure = flowPressure;
            cell = alcohol * (1 - Math.exp(-t / 50.0));     // rises with a 1 s time constant
        } else if (t >= blowFrames) {
            int after = t - blowFrames;
            pressure = flowPressure * Math.pow(pressureFall, after + 1);
            cell = alcohol * (1 - Math.exp(-blowFrames / 50.0)) * Math.exp(-after / cellFallFrames);
        }
        byte[] frame = new byte[11];
        frame[0] = 'M';
        frame[1] = '1';
        put24(frame, 2, CELL_BASE + Math.round(cell));
        put24(frame, 5, PRESSURE_BASE + Math.round(pressure));
        put24(frame, 8, temperature);
        return frame;
    }

    private static void put24(byte[] frame, int offset, long value) {
        frame[offset] = (byte) (value >> 16);
        frame[offset + 1] = (byte) (value >> 8);
        frame[offset + 2] = (byte) value;
    }
}
