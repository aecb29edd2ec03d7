package com.enterprise.alcosystems.MessageUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageSequence {

	private final List<IBACMessage> _messages;
	
	public MessageSequence(){
		_messages = new ArrayList<IBACMessage>(25);
	}
	
	public void addMessage(final IBACMessage message){
		_messages.add(message);
	}
	
	/**
	 * Returns the previous message if any. null is returned when there is no previous message
	 */
	public IBACMessage getPreviousMessage(final IBACMessage message){
		int index = _messages.indexOf(message) - 1;
		
		return (index >= 0 && index < _messages.size()) ? _messages.get(index) : null;
	}
	
	/**
	 * Gets last message in the sequence, or null if it is empty
	 */
	public IBACMessage getLastMessage(){
		final int count = _messages.size();
		return count > 0 ? _messages.get(count - 1) : null;
	}
}
