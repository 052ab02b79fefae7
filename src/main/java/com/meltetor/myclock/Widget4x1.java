/*
 * Renders a 4x1 home-screen widget showing the next stored alarm's title, time and date from the
 * "firstAlarm" preferences, plus an add button that opens AddAlarm. onUpdate, updateUI and
 * onReceive (for the app's widget.update action) each call the static buildUpdate. Each then
 * pushes the resulting views to every instance of this provider through a ComponentName. Tapping
 * the title, time or date opens MyClock. The time and date formatting follows the same steps as
 * the 1x1 widget.
 */
package com.meltetor.myclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.util.Date;

public class Widget4x1 extends AppWidgetProvider{

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
        {
        	// The appWidgetIds argument is unused; updating by ComponentName gives every placed
        	// instance the same views.
        	RemoteViews updateViews = buildUpdate(context);
        	// Push update for this widget to the home screen
        	ComponentName thisWidget = new ComponentName(context, Widget4x1.class);
        	AppWidgetManager manager = AppWidgetManager.getInstance(context);
        	manager.updateAppWidget(thisWidget, updateViews);
        }
	
	/**
	 * Performs the same refresh as onUpdate with only a Context, so other code can redraw the
	 * widget directly.
	 */
	public void updateUI(Context context) {
		RemoteViews updateViews = buildUpdate(context);
		ComponentName thisWidget = new ComponentName(context, Widget4x1.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, updateViews);
	}

	public static RemoteViews buildUpdate(Context context){
		Intent addIntent = new Intent(context, AddAlarm.class);
        PendingIntent addPendingIntent = PendingIntent.getActivity(context, 0, addIntent, 0);
        
		RemoteViews updateViews;
			updateViews = new RemoteViews(context.getPackageName(),R.layout.widget_4x1);
			// The add button is wired before the alarm lookup, so it works whether or not an alarm
			// is stored.
			updateViews.setOnClickPendingIntent(R.id.add, addPendingIntent);
		// Clicking the title, time or date opens the MyClock activity.
		Intent intent = new Intent(context, MyClock.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		updateViews.setOnClickPendingIntent(R.id.widget_title, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.widget_time, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.widget_date, pendingIntent);
		//show the stored first alarm to ring
		SharedPreferences settings = context.getSharedPreferences("firstAlarm", Context.MODE_PRIVATE);
		// The value -1 means no alarm is stored, and a missing title falls back to an empty
		// string.
		long firstAlarm = settings.getLong("firstAlarm", -1);
		String alarmTitle = settings.getString("firstTitle", "");
		if(firstAlarm != -1){
			// The deprecated Date getters give fields in the device's default time zone; getYear
			// counts from 1900 and getMonth from 0.
			Date d = new Date(firstAlarm);
			int ampm = 0;
			String alarmTime, alarmDate;
			String month, day;
			if(d.getMonth()+1<10)
				month = "0"+(d.getMonth()+1);//zero-based month
			else month = ""+(d.getMonth()+1);
			if(d.getDate()<10)
				day = "0"+d.getDate();
			else day = ""+d.getDate();
			// Year field 124 with month index 2 and day 7 yields "2024-03-07".
			alarmDate = (d.getYear()+1900)+"-"+month+"-"+day;
			int h;
			    if(DateFormat.is24HourFormat(context)){
			    	ampm = 0;
			    	if(d.getHours() < 10)
			        	alarmTime = "0"+d.getHours();
			        else alarmTime = ""+d.getHours();
			    }else{
		    	// Maps hours 0–23 to 1–12: 0 becomes 12 AM, 12 stays 12 PM and 15 becomes 3 PM. An
		    	// ampm of 1 or 2 picks the suffix, while 0 (24-hour mode) adds none.
		    	h = d.getHours();
		    	if(h > 12)
		    		h -= 12;
		    	if(h == 0)
		    		h = 12;
		    	if(d.getHours() > 11)
		    		ampm = 2;
		    	else ampm = 1;
		    	if(h < 10)
	        		alarmTime = "0"+h;
	        	else alarmTime = ""+h;
			    }
	        // Minutes are zero-padded, so 15:04 reads "15:04" in 24-hour mode and "03:04 PM"
	        // otherwise.
	        if(d.getMinutes() < 10)
	        	alarmTime += ":0"+d.getMinutes();
	        else alarmTime += ":"+d.getMinutes();
				
				//AM/PM suffix for 12-hour format
			    if(ampm == 1) 
			        alarmTime += " AM";
			    else if(ampm == 2) 
			        alarmTime += " PM";
			    updateViews.setTextViewText(R.id.widget_title, alarmTitle);
				updateViews.setTextViewText(R.id.widget_time, alarmTime);
				updateViews.setTextViewText(R.id.widget_date, alarmDate);
		}else{
			// The title and date are cleared so no text from an earlier alarm stays beside the
			// none text.
			updateViews.setTextViewText(R.id.widget_title, "");
			updateViews.setTextViewText(R.id.widget_time, context.getText(R.string.none));
			updateViews.setTextViewText(R.id.widget_date, "");
		}
		return updateViews;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals("com.meltetor.myclock.widget.update")) {
			// Construct the RemoteViews object
			RemoteViews updateViews = buildUpdate(context);
			// Push update for this widget to the home screen
			ComponentName thisWidget = new ComponentName(context, Widget4x1.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(thisWidget, updateViews);
		}
		// super.onReceive runs for every intent, so standard widget broadcasts still reach
		// onUpdate.
		super.onReceive(context, intent);
	
	}
}
