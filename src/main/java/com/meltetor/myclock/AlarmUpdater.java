/*
 * Does the same alarm rebuild and WeatherService restart as AlarmSetter, but only when the
 * broadcast's data URI names this app's own package, so broadcasts about any other package are
 * ignored.
 */
package com.meltetor.myclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class AlarmUpdater extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Uri uri = intent.getData();
		// compareTo returns 0 only for an identical string, so the URI must match
		// "package:com.meltetor.myclock" character for character.
		if (uri.toString().compareTo("package:com.meltetor.myclock") == 0)
		{
			AlarmHandler ah = new AlarmHandler(context);
			ah.initAlarms();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        String city = prefs.getString("cityName", "");
	        String weatherUpdateTime = prefs.getString("weatherUpdate", "10800000");
	        
	        context.stopService(new Intent(context, WeatherService.class));
	        if (!weatherUpdateTime.equals("0") && !"".equals(city))
	        	context.startService(new Intent(context, WeatherService.class));
		}
	}
}
