/*
 * Declares three callbacks: received and handled frames, each passed with its MessageSequence, and
 * the channel closing.
 */
package com.enterprise.alcosystems.MessageUtils.interfaces;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.MessageSequence;

public interface IMessageListener {
	void messageReceived(MessageSequence sequence, IBACMessage message);
	void messageHandled(MessageSequence sequence, IBACMessage message);
	void messageChannelClosed();
}
