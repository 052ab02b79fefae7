/*
 * Rebuilds the alarms through AlarmHandler, then restarts WeatherService from scratch. The service
 * is always stopped first, and it is started again only when the weatherUpdate interval is not "0"
 * and a city name has been saved.
 */
package com.meltetor.myclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmSetter extends BroadcastReceiver
{   
	@Override
	public void onReceive(Context context, Intent intent) 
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
