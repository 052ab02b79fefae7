/*
 * A text view that shows only the AM/PM marker of the current time, and nothing in 24-hour mode.
 * When attached to a window, it registers a settings observer and starts a ticker that re-formats
 * the current time on each whole second of uptime. Detaching sets a stop flag and unregisters the
 * observer. The observer re-reads the 12/24-hour setting, and the next tick applies the new
 * format.
 */
package com.meltetor.myclock;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

public class MyAMPM extends TextView {

    /**
     * The "aa" pattern yields the AM/PM marker, and the empty 24-hour pattern formats to empty
     * text, leaving the view blank.
     */
    private static final String   m12 = "aa";
    private static final String   m24 = "";

    private FormatChangeObserver mFormatChangeObserver;
    private Runnable              mTicker;
    private Handler               mHandler;

    /**
     * Checked at the start of each tick. Once it is true, the pending tick returns without
     * rescheduling, which ends the loop.
     */
    private boolean               mTickerStopped = false;
    String                        mFormat;
    Calendar                      mCalendar;

    public MyAMPM(Context context) 
    {
        super(context);
        initClock(context);
    }

    public MyAMPM(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initClock(context);
    }

    private void initClock(Context context) 
    {
        // Both constructors call this, and the null check keeps any calendar that already exists.
        if (mCalendar == null) 
            mCalendar = Calendar.getInstance();

        mFormatChangeObserver = new FormatChangeObserver();

        setFormat();
    }

    @Override
    protected void onAttachedToWindow() 
    {
        mTickerStopped = false;
        super.onAttachedToWindow();
        // Watches all system settings while attached, so a change to the 12/24-hour setting
        // updates the format; a change made while detached is read here.
        getContext().getContentResolver().registerContentObserver(
            Settings.System.CONTENT_URI, true, mFormatChangeObserver);
        setFormat();
        // A fresh Handler on each attach. Ticks post to it, so they run on the thread that
        // attached the view.
        mHandler = new Handler();

        /**
         * requests a tick on the next hard-second boundary
         */
        mTicker = new Runnable() 
        {
        	public void run() 
        	{
        		if (mTickerStopped) return;
        		mCalendar.setTimeInMillis(System.currentTimeMillis());
        		// Locale markers with these exact spellings are normalised to "AM" or "PM". Any
        		// other text, including the empty 24-hour output, is shown as formatted.
        		if (DateFormat.format(mFormat, mCalendar).equals("f.m.")
        			|| DateFormat.format(mFormat, mCalendar).equals("F.M.")
        			|| DateFormat.format(mFormat, mCalendar).equals("fm")
        			|| DateFormat.format(mFormat, mCalendar).equals("FM")
        			|| DateFormat.format(mFormat, mCalendar).equals("A.M.")
        			|| DateFormat.format(mFormat, mCalendar).equals("a.m."))
        			setText("AM");
        		else if (DateFormat.format(mFormat, mCalendar).equals("p.m.")
        					|| DateFormat.format(mFormat, mCalendar).equals("P.M.")
        					|| DateFormat.format(mFormat, mCalendar).equals("em")
        					|| DateFormat.format(mFormat, mCalendar).equals("e.m.")
        					|| DateFormat.format(mFormat, mCalendar).equals("E.M."))
        			setText("PM");
        		else
        			setText(DateFormat.format(mFormat, mCalendar));
        		invalidate();                
        		long now = SystemClock.uptimeMillis();
        		// Rounds up to the next whole second of uptime: now 12345 gives 13000, and an
        		// exact 13000 gives 14000.
        		long next = now + (1000 - now % 1000);
        		mHandler.postAtTime(mTicker, next);
        	}
        };
        // Runs the first tick at once, and each tick then schedules the next one.
        mTicker.run();
    }

    @Override
    protected void onDetachedFromWindow() 
    {
    	super.onDetachedFromWindow();
    	// The tick already posted stays queued, sees this flag when it runs, and stops.
    	mTickerStopped = true;
    	getContext().getContentResolver().unregisterContentObserver(mFormatChangeObserver);
    }

    /**
     * Pulls 12/24 mode from system settings
     */
    private boolean get24HourMode() 
    {
    	return DateFormat.is24HourFormat(getContext());
    }

    private void setFormat() 
    {
        if (get24HourMode()) 
        	mFormat = m24;
        else 
        	mFormat = m12;        
    }

    private class FormatChangeObserver extends ContentObserver 
    {
        public FormatChangeObserver() 
        {
        	// This Handler makes onChange run on the thread that constructed the view.
        	super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) 
        {
        	setFormat();
        }
    }
}
