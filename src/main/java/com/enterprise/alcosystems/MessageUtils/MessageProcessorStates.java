package com.enterprise.alcosystems.MessageUtils;

/**
 * States of the MessageProcessor, from the connection handshake to the test result.
 */
public enum MessageProcessorStates {
	NOT_CONNECTED,
	WAITING_FOR_DATE_ACC,
	CONNECTED,
	WAITING_FOR_RESPONSE,
	READY,
	TEST_IN_PROGRESS,
	TEST_RECEIVED,
	ERROR,
	COMPLETED
}
