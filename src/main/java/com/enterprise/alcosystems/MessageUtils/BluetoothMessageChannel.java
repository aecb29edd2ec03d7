/*
 * Carries framed byte messages over a Bluetooth socket. Open takes the socket's streams and starts
 * a reader thread, which assembles incoming bytes into frames that run from 0x7E to 0x7F and hands
 * each frame as an IBACMessage to every registered listener. Send writes a message's values one
 * byte at a time. Close, or an I/O failure, stops the reader and, through FireChannelClosed, tells
 * listeners the channel has closed. When Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS is set, traffic
 * and the reader's decisions are appended to the app's log file, so setContext must be called
 * before any instance is built.
 */
package com.enterprise.alcosystems.MessageUtils;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.enterprise.alcosystems.LogActivity;
import com.enterprise.alcosystems.MessageUtils.interfaces.IMessageChannel;
import com.enterprise.alcosystems.MessageUtils.interfaces.IMessageListener;
import com.enterprise.alcosystems.Session;
import com.enterprise.alcosystems.utility.ALLogging;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BluetoothMessageChannel implements IMessageChannel {
	private final static String TAG = "IBAC BluetoothMessageChannel";
    /**
     * Static and shared by all instances; initOutputFile dereferences it, so with logging on,
     * setContext must run before the constructor.
     */
    static Context ctx;

    /**
     * Both stay null when logging is off; every log method returns before touching them in that
     * case.
     */
    FileOutputStream fo;
    OutputStreamWriter osr;

    public static void setContext(Context c){
        ctx = c;
    }

	private final BluetoothSocket mBtSocket;
	private InputStream mBtInStream = null;
	private OutputStream mBtOutStream = null;
	private final List<IMessageListener> mRegisteredListeners;
	private final ChannelReader mReader;
	private boolean mIsOpen = false;
	/**
	 * Loop condition of the reader thread; Open clears it before the thread starts, and Close or a
	 * read failure sets it.
	 */
	private boolean mExit = false;
	
	public BluetoothMessageChannel(final BluetoothSocket socket){
		mBtSocket = socket;	
		mRegisteredListeners = new ArrayList<IMessageListener>(10);
		mReader = new ChannelReader();
        initOutputFile();
	}


    private void initOutputFile(){
        if(!Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS) return;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

        try {
            // MODE_APPEND keeps earlier content, so each new channel adds a date header line to
            // the same LogActivity.LOG_FILE.
            fo = ctx.getApplicationContext().openFileOutput(LogActivity.LOG_FILE, Context.MODE_APPEND);
            osr = new OutputStreamWriter(fo);
            osr.append(System.getProperty("line.separator"));
            osr.append("~~~~~~ " + sdf.format(new Date()) + " ~~~~~~");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void shutOutputFile() {
        if(!Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS) return;
        try {
            osr.flush();
            osr.close();
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Called from the reader thread, so listeners run on that thread; the sequence argument passed
	 * here is always null.
	 */
	protected void FireMessageReceived(final IBACMessage message){
		for(final IMessageListener listener : mRegisteredListeners)
			listener.messageReceived(null, message);
	}
	
	private void FireChannelClosed(){
        try {
            // Close runs first so the streams are shut and mIsOpen is false before listeners learn
            // the channel is gone; on an already closed channel Close does nothing.
            Close();
        }
        catch(Exception ex){
            ALLogging.e("FireChannelClosed Exception:\n", ex);
        }
		for(final IMessageListener listener : mRegisteredListeners)
			listener.messageChannelClosed();

        shutOutputFile();
	}
	
	@Override
	public void Open() throws Exception {
        // Calling Open on an open channel does nothing.
        if(IsOpen())
            return;
    	// mExit must be false before the reader starts, or its loop would end at once.
    	mExit = false;
    	SaveCustomText("Channel open mExit = false");
		mBtInStream = mBtSocket.getInputStream();		
		mBtOutStream = mBtSocket.getOutputStream();
		mIsOpen = true;
		mReader.start();
	}

	@Override
	public void Close() throws Exception {
        if(IsOpen()) {
        	// Setting mExit and closing the input stream together end the reader: a read blocked
        	// on the stream fails, and the reader's IOException path then notifies listeners
        	// through FireChannelClosed.
        	mExit = true;
        	SaveCustomText("Channel close mExit = true");
        	mIsOpen = false;
			mBtInStream.close();
			mBtOutStream.close();
			mBtSocket.close();
            shutOutputFile();
        }
	}

	@Override
	public boolean IsOpen() {
		return mIsOpen;
	}

	@Override
	public void Send(final IBACMessage message) {
		// Messages sent while the channel is closed are dropped without error.
		if(!mIsOpen)
			return;

        SaveTrafficOut(message.getRawMessage());
		// OutputStream.write keeps only the low eight bits of each int; on the first failure the
		// channel is closed, listeners are told, and the remaining bytes are not sent.
		for(final int b : message.getRawMessage()){
			 try {
				mBtOutStream.write(b);
			} catch (IOException e) {
				FireChannelClosed();
				ALLogging.e( "Error sending message:\n", e);
				break;
			}
		}
	}

	@Override
	public void RegisterMessageListener(final IMessageListener listener) {
		// Duplicates are ignored, so each listener is called once per event.
		if(mRegisteredListeners.contains(listener))
			return;
		
		mRegisteredListeners.add(listener);
	}
	
	public void UnRegisterMessageListener(final IMessageListener listener) {
		if(mRegisteredListeners.contains(listener))
			mRegisteredListeners.remove(listener);
	}

	private class ChannelReader extends Thread {
		@Override
		public void run() {
            // Set when position 4 of a frame holds 0x01; it lets a following 0x00 at position 5 be
            // rewritten as a complete 255-count frame, and it is cleared at the next frame start.
            boolean fixFlag = false;
			// Holds at most 20 values per frame, start and end chars included.
			final int[] ba = new int[20];
			int i = 0;
			
			while(!mExit){
				try{
					if(i >= ba.length){
						// frame exceeded the buffer without an end char, drop it
						SaveCustomText("frame overflow, discarding");
						for(int x = 0; x < 20; x++) ba[x] = 0;
						i = 0;
					}
					// A negative result (end of stream) is stored but skipped, leaving i
					// unchanged.
					if((ba[i] = mBtInStream.read()) >= 0){
                        // A byte outside a frame is logged as ASCII text, and frame bytes are
                        // logged as hex.
                        if (i == 0 && ba[i] != 0x7E){
                            SaveTrafficIn(ba[i], true);
                        }else{
                            SaveTrafficIn(ba[i], false);
                        }

                        String bbLog = "0x"+Integer.toHexString(ba[i] & 0xFF) + " ";
                        SaveCustomText("bbLog = "+bbLog);

                        // workaround for the 255th blow issue: complete the message as a 255 count
                        if(i == 5 && ba[5] == 0x00 && fixFlag == true){
                            SaveCustomText("if(i == 5 && ba[5] == 0x00 && fixFlag == true)");
                            Log.d(TAG, "Uups, this is the 255th blow issue... doing the work-around :) " +ba[4]+","+ba[5]);
                            // Example: 7E a b c 01 00 arrives; the 01 at position 4 set fixFlag,
                            // so the 00 turns the buffer into 7E a b c FF FF 7F with i=6, which
                            // the 0x7F check below emits as a seven-value frame.
                            ba[4] = 0xFF;
                            ba[5] = 0xFF;
                            ba[6] = 0x7F;
                            i = 6;
                        }

                        // workaround for the missing 255 blow count
                        if (i == 4 && ba[4] == 0x01){
                            SaveCustomText("if(i == 4 && ba[4] == 0x1)");
                            Log.d(TAG, "Ok, here might be an issue with the blow count, setting fixFlag = true");
                            i++;
                            fixFlag = true;
                        }
						else if(i != 0 && ba[i] != 0x7F && ba[i] != 0x7E){
                            SaveCustomText("else if (i != 0 && ba[i] != 127)");
							i++;
							continue;
						}
						else if(i != 0 && ba[i] == 0x7E){
                            SaveCustomText("else if (i != 0 && ba[i] == 126)");
							// The end char was lost: drop the partial frame and start over from
							// this start char.
							for(int x = 0; x < 20; x++) ba[x] = 0;
							i = 0;
							ba[0] = 0x7E;
						}

						if(i == 0 && ba[i] == 0x7E){
							// A message can only start with this special char
                            SaveCustomText("if (i == 0 && ba[i] == 126)");
							// The 255 workaround holds for one frame only.
							fixFlag = false;
							i++;
							continue;
						}
							
						if(i == 0 && ba[i] != 0x7E){
							// If there's no preceding message start char 
							// then there's nothing we can do?
                            SaveCustomText("else if (i == 0 && ba[i] != 126)");
							// i stays 0, so the next byte is tested again as a possible start
							// char.
							for(int x = 0; x < 20; x++) ba[x] = 0;
							continue;
						}
							
						// Frame end copies exactly i+1 values, so 7E 10 20 7F gives a four-value
						// message, then the buffer is cleared for the next frame; a 0x7F at
						// position 0 never reaches here because the branch above drops it.
						if(ba[i] == 0x7F){
                            SaveCustomText("else if (ba[i] == 127)");
							final int[] message = new int[i+1];
							System.arraycopy(ba, 0, message, 0, i+1);
                            final IBACMessage m = new IBACMessage(message);
							FireMessageReceived(m);
								
							for(int x = 0; x < 20; x++) ba[x] = 0;
							i = 0;
						}
					} 
				}
				catch(final IOException ex){
        			// An I/O failure ends the loop and closes the channel, and listeners receive
        			// messageChannelClosed.
        			mExit = true;
        			SaveCustomText("IOException mExit = true");
                    SaveCustomText("IOException details: "+ex.toString());
		        	FireChannelClosed();
					ALLogging.i( "Error while retreiving messages:\n" + ex.toString());
				}
				catch(final Exception ex){
					// Any other exception, such as one thrown by a listener, is only logged, and
					// the loop keeps reading.
					ALLogging.e( "Error while retreiving messages:\n", ex);
				}
			}
		}
	}
	
	/**
	 * True when the next received byte must open a new "Received Seq" line; SaveTrafficOut sets it
	 * after each send and SaveTrafficIn clears it.
	 */
	boolean firstReceived = true;

    public void SaveTrafficOut(int msgOut[]){
        if(!Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS) return;
        try {
            StringBuilder sb = new StringBuilder();
            for (int anArray : msgOut) {
                sb.append(Integer.toHexString(anArray)).append("-");
            }
            // Drops the trailing dash: values 0x7e, 0x10, 0x7f become "7E-10-7F" after
            // upper-casing.
            String strTemp = sb.toString().substring(0,sb.toString().length()-1);

            osr.append(System.getProperty("line.separator"));
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            osr.append("[ " + sdf.format(new Date()) + " ] ");
            osr.append("Sent Message: " + strTemp.toUpperCase());
            firstReceived  = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	public void SaveTrafficIn(int byteIn,boolean usingASCII){
        if(!Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS) return;
		try {
            if(firstReceived){
                osr.append(System.getProperty("line.separator"));
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                osr.append("[ "+sdf.format(new Date())+" ] ");
                osr.append("Received Seq: ");
            }


            // The ASCII path writes the byte as a character with no dash separator.
            if(usingASCII) {
                byte[] dd = new byte[1];
                dd[0] = (byte) byteIn;

                String s1 = new String(dd, "ASCII");
                osr.append(s1);
            }
            else {
                // A dash separates hex values within a line but never comes before the first one.
                if(!firstReceived){
                    osr.append("-");
                }
                osr.append(Integer.toHexString(byteIn).toUpperCase());
            }

            firstReceived  = false;

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    public void SaveCustomText(String str){
        if(!Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS) return;
        try {
            osr.append(System.getProperty("line.separator"));
            osr.append("custom: "+str);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
