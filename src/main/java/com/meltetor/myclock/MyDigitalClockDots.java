/*
 * Adds no behaviour of its own: the constructor passes the context and XML attributes to
 * MyDigitalClock, which does all the ticking and formatting.
 */
package com.meltetor.myclock;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The alarm screen's clock: the current time, ticking like MyDigitalClock.
 */
public class MyDigitalClockDots extends MyDigitalClock {

    public MyDigitalClockDots(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
