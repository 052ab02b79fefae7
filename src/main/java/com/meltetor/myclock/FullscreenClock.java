/*
 * A fullscreen clock screen. It keeps the display on, routes the volume keys to the alarm stream,
 * and applies the saved brightness and theme color to the window and background. Depending on the
 * digitalClock preference, it shows either the digital clock group or the analog clock. The
 * digital time and date views use a bold font loaded from assets.
 */
package com.meltetor.myclock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AnalogClock;
import android.widget.LinearLayout;

public class FullscreenClock extends Activity 
{
	AudioManager volumeControl;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_clock);
        // Volume keys pressed on this screen adjust the alarm volume rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int themeColor 	= prefs.getInt("themeColors", Color.parseColor("#0097FF"));
        volumeControl 	= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // Brightness is stored as a percentage, while the window expects 0.0 to 1.0, so the
        // default of 50 becomes 0.5.
        layout.screenBrightness = prefs.getInt("brightness", 50) / 100.0f;
		getWindow().setAttributes(layout);
        Typeface arialB = Typeface.createFromAsset(this.getAssets(), "fonts/ARIALBD.TTF");
        
        LinearLayout background = (LinearLayout) findViewById(R.id.background);  
        LinearLayout digitalWrapper = (LinearLayout) findViewById(R.id.digital_wrapper);
        MyDateView date 		= (MyDateView) findViewById(R.id.date);
        MyDigitalClock digital 	= (MyDigitalClock) findViewById(R.id.digital_time);
        MyAMPM ampm 			= (MyAMPM) findViewById(R.id.ampm_time);
        AnalogClock analog 		= (AnalogClock) findViewById(R.id.analog_time);
        
        digital.setTypeface(arialB);
        date.setTypeface(arialB);
        background.setBackgroundColor(themeColor);
        
        // Only the chosen clock is made visible here, and the other keeps whatever visibility the
        // layout gives it.
        if (prefs.getBoolean("digitalClock", false))
        	digitalWrapper.setVisibility(View.VISIBLE);
        else
        	analog.setVisibility(View.VISIBLE);
        
	}
}
