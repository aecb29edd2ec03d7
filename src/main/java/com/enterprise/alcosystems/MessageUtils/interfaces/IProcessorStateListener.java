package com.enterprise.alcosystems.MessageUtils.interfaces;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.MessageProcessorStates;

/**
 * Told of every state change of the MessageProcessor, and of each message whose rule kept the
 * state (a user message such as "stop blowing").
 */
public interface IProcessorStateListener {
	void stateChanged(MessageProcessorStates oldState, MessageProcessorStates newState);
	void messageReceived(IBACMessage message);
}
