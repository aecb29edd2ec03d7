package com.enterprise.alcosystems.MessageUtils;

import android.content.res.Resources;
import android.util.Log;

import java.util.Arrays;

/**
 * A frame of ints. It is either a received frame or a pattern used to match received frames.
 */
public class IBACMessage {
	private int[] mRawMessage = null;
	private String mDescription = null;
	private ResourceWrapper mResource = null;
	private MessageProcessor mProcessor;
	
	/**
	 * The array is stored without copying, so a caller passing an existing array shares it.
	 */
	public IBACMessage(final ResourceWrapper resource, int... rawMessage){
		mRawMessage = rawMessage;
		mResource = resource;
	}
	
	public IBACMessage(final String description, int... rawMessage){
		mRawMessage = rawMessage;
		mDescription = description;
	}
	
	public IBACMessage(int... rawMessage){
		this("",rawMessage);
	}
	
	/**
	 * Falls back to mDescription, which is null for messages built from a ResourceWrapper and
	 * empty for the raw-only constructor.
	 */
	public String getDescription(final Resources resources){
		if(resources != null && mResource != null){
			return resources.getString(mResource.getKey());
		}
		
		return mDescription;
	}
	
	public void setMessageProcessor(final MessageProcessor processor){
		mProcessor = processor;
	}
	
	public void sendReply(final IBACMessage msg) throws Exception{
		if(mProcessor == null)
			throw new Exception("You need to set the message processor before using this method. See SetMessageProcessor");
		
		mProcessor.sendMessage(msg);
	}
	
	public int[] getRawMessage(){
		return mRawMessage;
	}
	
	public boolean equals(int... rawMessage){
		return Arrays.equals(mRawMessage, rawMessage);
	}
	
	@Override
	public boolean equals(Object another){
		if(!(another instanceof IBACMessage))
			return false;
	
		final IBACMessage anotherMessage = (IBACMessage)another; 
		
		if(Arrays.equals(mRawMessage, anotherMessage.mRawMessage))
			return true;
		
		// otherwise match as a pattern that may contain unknown-length sequences
		int y = 0;
		for(int x = 0; x < mRawMessage.length; x++){
			if(mRawMessage[x] == Messages.SequenceUnknownLength){
				// x is escape char we need to find 
				// the next char that can terminate this seequence
				if(x == mRawMessage.length-1){
					// there is no termination char in this sequence so mighty as well fail. 
					// this is invalid match rules
					Log.e("equals()", "Message has no termination char. Aborting");
					return false;   
				}
				
				// The element after the marker is the value that ends the run. The run takes at
				// least one element, and y counts the extra ones skipped. Pattern 7E,marker,7F
				// against 7E,5,6,7F skips 6 with y = 1, then matches 7F at index 3.
				int terminalChar = mRawMessage[x + 1];
				
				boolean hasTerminator = false;
				for(int z = x + y + 1; z < anotherMessage.mRawMessage.length; z++){
					if(anotherMessage.mRawMessage[z] == terminalChar){
						hasTerminator = true;
						break;
					}
					y++;
				}
				
				if(!hasTerminator)
					return false;
				
			}
			else if(x + y <= anotherMessage.mRawMessage.length -1 && mRawMessage[x] == anotherMessage.mRawMessage[x + y]){
        	    // keep searching in the current position
        	}
        	else
        		return false;
		}
		// The pattern must cover the whole frame, so trailing values fail the match.
    	return mRawMessage.length + y == anotherMessage.mRawMessage.length;
	}
	
	@Override
	public int hashCode(){
		return Arrays.hashCode(mRawMessage);
	}
	
	@Override
	public String toString(){
		final StringBuilder sb = new StringBuilder(150);
		for(final int b : mRawMessage){
			sb.append(b).append(" ");
		}
		return sb.toString();
	}
}
