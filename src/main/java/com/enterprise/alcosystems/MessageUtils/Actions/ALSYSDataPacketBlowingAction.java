/*
 * Turns a matched device message into a signal for the UI side. invoke ignores the message content
 * and, when a Handler was supplied, sends it an empty message with code 22. With a null Handler it
 * does nothing.
 */
package com.enterprise.alcosystems.MessageUtils.Actions;

import android.os.Handler;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;

public class ALSYSDataPacketBlowingAction implements IAction {

    private final Handler mHandler;

    public ALSYSDataPacketBlowingAction(final Handler handler) {
        mHandler = handler;
    }

    @Override
    public void invoke(IBACMessage msg) {
        if (mHandler != null)
            mHandler.obtainMessage(22).sendToTarget();
    }

    @Override
    public String toString() {
        return new StringBuilder("ALSYSDataPacketBlowingAction")
                .append("{mHandler=").append(mHandler)
                .append('}').toString();
    }
}
