/*
 * Detects two taps on the same view within a time window and calls the abstract onDoubleTap hook
 * that a subclass supplies. The touch listener keeps the first down time, the tapped view and a
 * count of up events across calls. A down event starts a new sequence when none is pending, when
 * the view changed or when the window has expired, and each up event counts toward the second tap.
 */
package com.enterprise.alcosystems.utility;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class ALDoubleTapListener implements View.OnTouchListener {
    private static final String TAG = "DoubleTapListener";
    /**
     * The system double-tap timeout plus 100 ms of slack; with a 300 ms system value the window is
     * 400 ms.
     */
    private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;

    private long mFirstDownTime = 0;
    private byte mTapCount = 0;
    private View mFirstView;

    private void reset(long timeDown) {
        mFirstDownTime = timeDown;
        mTapCount = 0;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Multi-pointer events skip detection entirely, but the return below still consumes them.
        if (event.getPointerCount() == 1) {
            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    Log.d(TAG, "ACTION_DOWN");
                    // Zero marks that no sequence is pending; it is set after a detected double
                    // tap so the next down always starts fresh.
                    if (mFirstDownTime == 0
                            || mFirstView != view
                            || event.getEventTime() - mFirstDownTime > TIMEOUT) {
                        mFirstView = view;
                        reset(event.getDownTime());
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    Log.d(TAG, "ACTION_UP");
                    // The count must be exactly 2 and the time is measured from the first down, so
                    // a slow second tap fails here and the sequence restarts at the next down that
                    // comes after the window.
                    if (++mTapCount == 2
                            && event.getEventTime() - mFirstDownTime < TIMEOUT) {
                        onDoubleTap();
                        mFirstDownTime = 0;
                    }
                    break;
                }
            }
        }
        // Always true, so the view never passes any touch event on, whether or not it belonged to
        // a double tap.
        return true;
    }

    public abstract void onDoubleTap();
}
