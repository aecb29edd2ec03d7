/*
 * Reacts to a matched device message by sending an empty message with code 23 to the Handler given
 * at construction. The content of the incoming message is ignored. If no Handler was supplied,
 * invoke does nothing and no message is obtained.
 */
package com.enterprise.alcosystems.MessageUtils.Actions;

import android.os.Handler;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;

// public static final IBACMessage PhotoCapture2   -->                7e 43 41 50 32 7f
public class CaptureAction2 implements IAction {

    private final Handler mHandler;

    public CaptureAction2(final Handler handler) {
        mHandler = handler;
    }

    @Override
    public void invoke(IBACMessage msg) {
        if (mHandler != null)
            mHandler.obtainMessage(23).sendToTarget();
    }

    @Override
    public String toString() {
        return new StringBuilder("CaptureAction2")
                .append("{mHandler=").append(mHandler)
                .append('}').toString();
    }
}
