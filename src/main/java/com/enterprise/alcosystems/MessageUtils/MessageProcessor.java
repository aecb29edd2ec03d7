/*
 * Drives a message exchange over an IMessageChannel. It registers itself as the channel's
 * listener, records every received frame in a MessageSequence, and checks the frame against the
 * supported message list. It then applies the first matching Rule, which may store a user message,
 * change state and send replies back through the same channel. Message listeners hear of each
 * received and each handled frame, and state listeners hear of state changes made through setState
 * and of user messages. Outgoing messages must also be in the supported list.
 */
package com.enterprise.alcosystems.MessageUtils;

import android.util.Log;

import com.enterprise.alcosystems.MessageUtils.interfaces.IDisposable;
import com.enterprise.alcosystems.MessageUtils.interfaces.IMessageChannel;
import com.enterprise.alcosystems.MessageUtils.interfaces.IMessageListener;
import com.enterprise.alcosystems.MessageUtils.interfaces.IProcessorStateListener;
import com.enterprise.alcosystems.utility.ALLogging;

import java.util.ArrayList;
import java.util.List;

public class MessageProcessor implements IMessageListener, IDisposable {
	private IMessageChannel mChannel;
	private MessageProcessorStates mState;
	private final List<IMessageListener> mRegisteredListeners;
	private final List<IProcessorStateListener> mRegisteredStateListeners;
	/**
	 * Supported messages; each entry acts as a pattern matched against incoming and outgoing
	 * frames through IBACMessage.equals.
	 */
	private final IBACMessage[] mMessages;
	/**
	 * Checked in order, and only the first rule that matches a message is applied.
	 */
	private final Rule[] mRules;
	private IBACMessage mLastMessage = null;
	/**
	 * Records every received frame, supported or not, and is the sequence handed to message
	 * listeners.
	 */
	private final MessageSequence mCurrentSequence;
	
	public MessageProcessor(final IMessageChannel messageChannel, final IBACMessage[] messages, final Rule... rules) throws Exception{
		this(messages, rules);
		setMessageChannel(messageChannel);
	}
	
	/**
	 * This constructor leaves the channel unset, so setMessageChannel must be called before
	 * sendMessage.
	 */
	public MessageProcessor(final IBACMessage[] messages, final Rule[] rules){
		mMessages = messages;
		mRegisteredListeners = new ArrayList<IMessageListener>(10);
		mRegisteredStateListeners = new ArrayList<IProcessorStateListener>(5);
		mCurrentSequence = new MessageSequence();
		mRules = rules;
		mState = MessageProcessorStates.NOT_CONNECTED;
	}
	
	public void setMessageChannel(final IMessageChannel messageChannel) throws Exception{
		// Assigned directly, so state listeners are not told of this reset.
		mState = MessageProcessorStates.NOT_CONNECTED;
		if(mChannel != null){
			try {
				mChannel.Close();
			} catch (Exception ex) {
                ALLogging.e("setMessageChannel Exception:\n", ex);
			}
		}
		mChannel = messageChannel;
		// Registering before Open means no frame delivered by the channel's reader thread arrives
		// before the processor is listening.
		mChannel.RegisterMessageListener(this);
		mChannel.Open();
	}
	
	public MessageProcessorStates getState(){
		return mState;
	}
	
	/**
	 * Read-once: returns the user message of the last matching rule that had one and clears it, so
	 * a second call gives null until another rule sets it.
	 */
	public IBACMessage getLastUserMessage(){
		final IBACMessage msg = mLastMessage;
		mLastMessage = null;
		return msg;
	}
	
	boolean setState(final MessageProcessorStates newState){
		// Only real changes notify state listeners, and the return value tells callers whether one
		// happened.
		if(mState == newState){
			Log.d("IBAC_BT_MESSAGE_SERVICE", "Processor state staying in " + mState.name());
			return false;
		}
		Log.d("IBAC_BT_MESSAGE_SERVICE",String.format("Processor state changing from %s to %s", mState.name(), newState.name()));
		
		final MessageProcessorStates oldState = mState;
		mState = newState;
		
		fireStateChanged(oldState, newState);
		
		return true;
	}
	
	private void fireStateChanged(final MessageProcessorStates oldState, final MessageProcessorStates newState){
		for(final IProcessorStateListener listener : mRegisteredStateListeners)
			listener.stateChanged(oldState, newState);
	}
	
	private void fireUserMessage(final IBACMessage message){
		for(final IProcessorStateListener listener : mRegisteredStateListeners)
			listener.messageReceived(message);
	}
	
	public MessageSequence getMessageSequence(){
		return mCurrentSequence;
	}
	
	@Override
	public void messageReceived(MessageSequence sequence, final IBACMessage message){
		try {
			
            Log.d("IBAC_BT_MESSAGE_SERVICE", String.format("Incoming message from BT device: %s",message.toString()));
            
            // Lets rules call message.sendReply, which routes back to sendMessage on this
            // processor's channel.
            message.setMessageProcessor(this);
			
			// The frame is recorded and passed to message listeners even when it is unsupported;
			// an unsupported frame then gets no rule and no messageHandled.
			if(!addMessage(message))
				return;
			
			boolean result = false;
			
			for(final Rule rule : mRules){
				if(rule.isMatch(this, message)){
					result = true;
					Log.d("IBAC_BT_MESSAGE_SERVICE", "Found matching rule: " + rule.toString());
					
					// remember the rule's user message, if it has one
					if(rule.getMessage() != null)
						mLastMessage = rule.getMessage();
					
					// When the rule does not apply a state, the frame goes to state listeners as a
					// user message instead.
					if(!rule.applyState(this, message)){
						fireUserMessage(message);
					}
					
					// A reply that is not in the supported list throws in sendMessage, which stops
					// further replies and skips fireMessageHandled; the exception is logged below.
					if(rule.getResponseMessages() != null)
						for(final IBACMessage msg : rule.getResponseMessages())
							message.sendReply(msg);
					
					break;
				}
			}
			
			if(!result){
				Log.d("IBAC_BT_MESSAGE_SERVICE", "No matching rule found");
			}
			fireMessageHandled(message);

        }
		catch(Exception ex){
            ALLogging.e("messageReceived Exception:\n", ex);
        }
	}
	
	@Override
	public void messageHandled(MessageSequence sequence, IBACMessage message) {
		// ignore
	}

	@Override
	public void messageChannelClosed() {
		// Uses setState so state listeners learn of the disconnect, unless the state is already
		// NOT_CONNECTED.
		setState(MessageProcessorStates.NOT_CONNECTED);
	}
	
	public void registerMessageListener(final IMessageListener listener){
		if(mRegisteredListeners.contains(listener))
			return;
		
		mRegisteredListeners.add(listener);
	}
	
	public void unregisterMessageListener(final IMessageListener listener){
		if(mRegisteredListeners.contains(listener))
			mRegisteredListeners.remove(listener);
	}
	
	public void registerStateListener(final IProcessorStateListener listener){
		if(!mRegisteredStateListeners.contains(listener))
			mRegisteredStateListeners.add(listener);
	}
	
	public void unregisterStateListener(final IProcessorStateListener listener){
		if(mRegisteredStateListeners.contains(listener))
			mRegisteredStateListeners.remove(listener);
	}
	
	protected void fireMessageReceived(final IBACMessage message){
		for(final IMessageListener listener : mRegisteredListeners)
			listener.messageReceived(mCurrentSequence, message);
	}
	
	protected void fireMessageHandled(final IBACMessage message){
		for(final IMessageListener listener : mRegisteredListeners)
			listener.messageHandled(mCurrentSequence, message);
	}
	
	/**
	 * Checks to see whether a message is supported
	 */
	private boolean isMessageSupported(final IBACMessage message, final boolean shouldThrow)throws Exception{
		boolean result = false;
		
		if(message == null){
			if(shouldThrow)
				throw new Exception("Message can not be null");
			return false;
		}
				
		for(final IBACMessage msg : mMessages){
			// The supported entry is the receiver, so its unknown-length markers are expanded
			// against the concrete frame; swapping the operands would change the result.
			if(msg.equals(message)){
				result = true;
				break;
			}
		}
		
		if(!result){
			if(shouldThrow)
				throw new Exception("This message is not supported. Include this message in the constructor if support has been added");
			
			Log.e("isMessageSupported()", String.format("Unsupported message: %s", message.toString()));
		}
		
		return result;
	}
	
	private boolean addMessage(final IBACMessage message) throws Exception{
		 final boolean supported = isMessageSupported(message, false);
		 mCurrentSequence.addMessage(message);
		 fireMessageReceived(message);
		 return supported;
	}
	
	public void sendMessage(final IBACMessage message) throws Exception{
        Log.d("IBAC_BT_MESSAGE_SERVICE", String.format("Sending message to BT device: %s", message.toString()));
		// An unsupported outgoing message throws here before any byte reaches the channel.
		isMessageSupported(message, true); 
		mChannel.Send(message);
	}	
	
	@Override
	public void dispose() {
		try{
			// If Close throws, the state is not changed and the exception is only logged.
			if(mChannel != null)
				mChannel.Close();
			
			setState(MessageProcessorStates.NOT_CONNECTED);
		}
		catch(Exception ex){
	        Log.d("IBAC_BT_MESSAGE_SERVICE", ex.toString());
		}
	}

	public void messageCompleted() {
		setState(MessageProcessorStates.COMPLETED);
	}
}
