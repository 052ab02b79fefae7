/*
 * Opens FullscreenClock whenever this broadcast arrives and the autoOpenClock preference is on,
 * otherwise it does nothing. The screen is started as a new task and kept out of the recent-apps
 * list.
 */
package com.meltetor.myclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FullscreenClockOpener extends BroadcastReceiver 
{	   
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		/* Read preferences to determine whether the fullscreen clock should be opened automatically. */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);         
        if (prefs.getBoolean("autoOpenClock", false))
        {
        	Intent myIntent = new Intent();
        	myIntent.setClass(context, FullscreenClock.class);
        	myIntent.setAction(MyClock.class.getName());
        	// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
        	myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			        		| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        	context.startActivity(myIntent);
        }
	}
}
