/*
 * Schedules a close signal. invoke waits the configured number of seconds on the supplied Handler,
 * then sends it a message with code 13. With a null Handler nothing is scheduled.
 */
package com.enterprise.alcosystems.MessageUtils.Actions;

import android.os.Handler;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;
import com.enterprise.alcosystems.Session;

public class ShutdownAction implements IAction {

    private final Handler mHandler;
    private final long mSecondsBeforeClose;

    public ShutdownAction(final Handler handler, final int secondsBeforeClose,boolean isFullyExit) {
        mHandler = handler;
        mSecondsBeforeClose = secondsBeforeClose;
        // The shared Session.isFullyExit flag is written when the action is built, not when it
        // runs, so constructing another ShutdownAction overwrites it before this one fires.
        Session.isFullyExit=isFullyExit;
    }

    @Override
    public void invoke(IBACMessage msg)
    {
        if (mHandler != null) {
            // The delay is computed in long milliseconds, so 5 seconds becomes 5000 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandler.obtainMessage(13).sendToTarget();
                }
            }, mSecondsBeforeClose * 1000L);
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("ShutdownAction")
                .append("{mHandler=").append(mHandler)
                .append(", mSecondsBeforeClose=").append(mSecondsBeforeClose)
                .append('}').toString();
    }
}
