package stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the classic (RFCOMM) breathalyzer, a device: a Robolectric shadow of BluetoothSocket
 * that, once the app connects to an attached address, plays the device's side of the frame
 * protocol over the socket's pipes. It answers the test mode request with its firmware version and
 * calibration count, the current date frame with its calibration date (keeping the LED code it was
 * told), then sends please wait, ready, test in progress and the photo command, each after the app's
 * acknowledgement, and ends with stop blowing and a result frame of its value, or with an error
 * frame. Every frame is built from the Device fields. Use with @Config(shadows = ...).
 */
@Implements(BluetoothSocket.class)
public class ClassicBreathalyzerStub extends ShadowBluetoothSocket {

    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothSocket mSocket;

    /** Makes a device answer at this address until detachAll. */
    public static Device attach(String address) {
        Device device = new Device();
        DEVICES.put(address, device);
        return device;
    }

    public static void detachAll() {
        DEVICES.clear();
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        Device device = DEVICES.get(mSocket.getRemoteDevice().getAddress());
        if (device == null) {
            throw new IOException("Host is down");
        }
        if (device.refusedAttempts < device.refuseAttempts) {
            device.refusedAttempts++;
            throw new IOException("Connection refused");
        }
        super.connect();
        // the pipes need a live writer on each side, so the device runs on a long-lived thread
        Thread thread = new Thread(() -> device.play(getOutputStreamSink(), getInputStreamFeeder()), "classic-breathalyzer");
        thread.setDaemon(true);
        thread.start();
    }

    /** What the device reports, and what it was told. */
    public static class Device {
        public int major = 3, minor = 1, patch = 1;
        public int calibrationCount = 42;
        public int calibrationYear = 2026, calibrationMonth = 3, calibrationDay = 15;
        /** The breath value of the result frame, as the device measured it. */
        public double value = 0.152;
        /** 1 too short, 2 too long or strong, 3 out of bounds; 0 sends the result. */
        public int errorCode = 0;
        /** How many connection attempts it refuses before it answers. */
        public int refuseAttempts = 0;
        public volatile int refusedAttempts;
        /** The LED code of the app's current date frame, -1 before it came. */
        public volatile int ledCode = -1;

        void play(InputStream fromApp, OutputStream toApp) {
            try {
                read(fromApp, 2);                               // 7E 7E: test mode
                // every value goes one higher, so no payload byte is 0x00
                send(toApp, 0x7e, major + 1, minor + 1, patch + 1,
                        (calibrationCount >> 8) + 1, (calibrationCount & 0xff) + 1, 0x7f);
                int[] date = read(fromApp, 10);                 // 7E 01 01 h m d M y led 7F
                ledCode = date[8];
                send(toApp, 0x7e, calibrationDay + 1, calibrationMonth + 1, calibrationYear - 2000 + 1, 0x7f);
                sendAndWait(fromApp, toApp, 0x7e, 0x51, 0x7f);  // please wait
                sendAndWait(fromApp, toApp, 0x7e, 0x21, 0x7f);  // ready
                sendAndWait(fromApp, toApp, 0x7e, 0x31, 0x7f);  // test in progress
                if (String.format("%d.%d.%d", major, minor, patch).compareTo("3.1.1") >= 0) {
                    sendAndWait(fromApp, toApp, 0x7e, 0x43, 0x41, 0x50, 0x32, 0x7f);
                } else {
                    sendAndWait(fromApp, toApp, 0x7e, 0x43, 0x41, 0x50, 0x7f);
                }
                if (errorCode != 0) {
                    sendAndWait(fromApp, toApp, 0x7e, 0x71, 0x04, errorCode, errorCode, errorCode, errorCode, 0x7f);
                } else {
                    sendAndWait(fromApp, toApp, 0x7e, 0x41, 0x7f);  // stop blowing
                    String digits = String.format("%04d", Math.round(value * 1000));
                    int[] frame = {0x7e, 0x61, 0x04, 0, 0, 0, 0, 0x7f};
                    for (int i = 0; i < 4; i++) {
                        frame[3 + i] = digits.charAt(i) - '0' + 1;
                    }
                    sendAndWait(fromApp, toApp, frame);
                }
                // stay on the line until the app hangs up, then close our end
                while (fromApp.read() >= 0) {
                    // the app's later acknowledgements
                }
                toApp.close();
            } catch (IOException e) {
                // the app closed the socket
            }
        }

        private static void send(OutputStream out, int... frame) throws IOException {
            for (int b : frame) {
                out.write(b);
            }
            out.flush();
        }

        private static void sendAndWait(InputStream in, OutputStream out, int... frame) throws IOException {
            send(out, frame);
            int b;
            do {                                                // the acknowledgement, 7E 7F
                b = readByte(in);
                if (b < 0) {
                    throw new IOException("closed");
                }
            } while (b != 0x7f);
        }

        /** The app writes without flushing, which leaves a blocking pipe read asleep up to 1 s. */
        private static int readByte(InputStream in) throws IOException {
            for (int i = 0; i < 5000 && in.available() == 0; i++) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return in.read();
        }

        private static int[] read(InputStream in, int count) throws IOException {
            int[] frame = new int[count];
            for (int i = 0; i < count; i++) {
                frame[i] = readByte(in);
                if (frame[i] < 0) {
                    throw new IOException("closed");
                }
            }
            return frame;
        }
    }
}
