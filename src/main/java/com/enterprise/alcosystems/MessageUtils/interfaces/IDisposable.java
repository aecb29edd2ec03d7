/*
 * Declares one method, dispose, for releasing what an implementer holds.
 */
package com.enterprise.alcosystems.MessageUtils.interfaces;

public interface IDisposable {
	void dispose();
}
