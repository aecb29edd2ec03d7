package com.enterprise.alcosystems.MessageUtils.interfaces;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;

/**
 * A two-way link to the device that delivers each received frame to its listeners.
 */
public interface IMessageChannel {
	void Open() throws Exception;
	void Close() throws Exception;
	boolean IsOpen();
	void Send(IBACMessage message);
	void RegisterMessageListener(IMessageListener listener);
}
