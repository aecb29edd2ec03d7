/*
 * Opens a BluetoothMessageChannel on Robolectric's shadow RFCOMM socket and pushes bytes into the
 * shadow's input feeder as if the device had sent them. Each framed message the listener receives
 * goes into a blocking queue, and each closing increments a counter. The tests check frame cutting
 * on the 0x7e start and 0x7f end bytes, and that a failed write closes the channel once.
 */
package com.enterprise.alcosystems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.enterprise.alcosystems.MessageUtils.BluetoothMessageChannel;
import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.Messages;
import com.enterprise.alcosystems.MessageUtils.MessageSequence;
import com.enterprise.alcosystems.MessageUtils.interfaces.IMessageListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The classic device's byte stream cut into frames, on Robolectric's own socket. */
@RunWith(RobolectricTestRunner.class)
public class MessageChannelTest {

    /**
     * A blocking queue lets the test wait for frames whichever thread calls the listener.
     */
    private final BlockingQueue<int[]> mFrames = new LinkedBlockingQueue<>();
    /**
     * Counts closings so the test can check that only one notification is sent.
     */
    private final AtomicInteger mClosed = new AtomicInteger();
    private BluetoothSocket mSocket;
    private BluetoothMessageChannel mChannel;

    @Before
    public void setUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:80:25:12:34:56")
                .createInsecureRfcommSocketToServiceRecord(UUID.randomUUID());
        mChannel = new BluetoothMessageChannel(mSocket);
        mChannel.RegisterMessageListener(new IMessageListener() {
            @Override
            public void messageReceived(MessageSequence sequence, IBACMessage message) {
                mFrames.add(message.getRawMessage());
            }

            @Override
            public void messageHandled(MessageSequence sequence, IBACMessage message) {
            }

            @Override
            public void messageChannelClosed() {
                mClosed.incrementAndGet();
            }
        });
        mChannel.Open();
    }

    private void deviceSends(int... bytes) throws Exception {
        OutputStream device = shadowOf(mSocket).getInputStreamFeeder();
        for (int b : bytes) {
            device.write(b);
        }
        device.flush();
    }

    private int[] nextFrame() throws Exception {
        // poll returns null after 5 s, so a missing frame fails the array comparison instead of
        // hanging the test.
        return mFrames.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void framesAreCutAtTheirStartAndEndChars() throws Exception {
        // the 255 blow count workaround rewrites its own frame only
        deviceSends(0x7e, 0x31, 0x32, 0x33, 0x01, 0x05, 0x7f, 0x7e, 0x51, 0x52, 0x53, 0x54, 0x00, 0x7f);
        // The first frame arrives exactly as it was sent.
        assertArrayEquals(new int[]{0x7e, 0x31, 0x32, 0x33, 0x01, 0x05, 0x7f}, nextFrame());
        // The following frame passes through untouched.
        assertArrayEquals(new int[]{0x7e, 0x51, 0x52, 0x53, 0x54, 0x00, 0x7f}, nextFrame());

        // a frame whose end char was lost gives way to the next start char
        deviceSends(0x7e, 0x31, 0x32, 0x7e, 0x21, 0x7f);
        // The unfinished bytes 0x7e, 0x31, 0x32 are dropped and the frame restarts at the new
        // 0x7e.
        assertArrayEquals(new int[]{0x7e, 0x21, 0x7f}, nextFrame());
    }

    @Test
    public void aFailedWriteClosesTheChannelOnce() throws Exception {
        // Closing the sink makes the channel's next write fail.
        shadowOf(mSocket).getOutputStreamSink().close();
        mChannel.Send(Messages.ResponseStopBlowing);
        assertEquals(1, mClosed.get());
        // After the failed write the channel reports itself closed.
        assertEquals(false, mChannel.IsOpen());
    }
}
