package com.enterprise.alcosystems.MessageUtils.interfaces;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;

/**
 * Runs when a Rule matches, with the message that matched it.
 */
public interface IAction {
	void invoke(IBACMessage msg);
}
