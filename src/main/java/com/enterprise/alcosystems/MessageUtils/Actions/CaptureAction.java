/*
 * Reacts to a matched device message by sending a message with code 17, carrying no arguments, to
 * the supplied Handler's target. The incoming message itself is never read, and a null Handler
 * makes invoke do nothing.
 */
package com.enterprise.alcosystems.MessageUtils.Actions;

import android.os.Handler;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;

public class CaptureAction implements IAction {

    private final Handler mHandler;

    public CaptureAction(final Handler handler) {
        mHandler = handler;
    }

    @Override
    public void invoke(IBACMessage msg)
    {
        if (mHandler != null)
            mHandler.obtainMessage(17).sendToTarget();
    }

    @Override
    public String toString() {
        return new StringBuilder("CaptureAction")
                .append("{mHandler=").append(mHandler)
                .append('}').toString();
    }
}
