/*
 * Reuses MyDigitalClock's once-a-second ticker and changes only the pattern, so the text shows the
 * full weekday name, a two-digit day and the full month name.
 */
package com.meltetor.myclock;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Shows today's date, refreshed with the clock's tick so it turns over at midnight.
 */
public class MyDateView extends MyDigitalClock {

    public MyDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    String getFormat() {
        return "EEEE dd MMMM";
    }
}
