/*
 * Sets the text from getFormat() and the wall clock, then reposts the same Runnable for the next
 * whole second of uptime, so the chain keeps running while the view is attached. Attaching clears
 * the stop flag and runs one tick at once. After detaching, the next pending tick returns without
 * reposting.
 */
package com.meltetor.myclock;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the current time and refreshes it on every whole second, as MyAMPM does. The pattern
 * follows the device's 12/24-hour setting at each tick.
 */
public class MyDigitalClock extends TextView {

    private final Handler mHandler = new Handler();
    private boolean mTickerStopped = false;
    private final Runnable mTicker = new Runnable() {
        public void run() {
            if (mTickerStopped) return;
            setText(DateFormat.format(getFormat(), System.currentTimeMillis()));
            long now = SystemClock.uptimeMillis();
            // Posts for the next whole second: at uptime 12345 ms the tick is posted for 13000,
            // and at exactly 13000 it is posted for 14000, never for now.
            mHandler.postAtTime(mTicker, now + (1000 - now % 1000));
        }
    };

    public MyDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    String getFormat() {
        // The 12-hour pattern carries no AM/PM marker.
        return DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "hh:mm";
    }

    @Override
    protected void onAttachedToWindow() {
        mTickerStopped = false;
        super.onAttachedToWindow();
        mTicker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTickerStopped = true;
    }
}
