package com.meltetor.myclock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Keeps the scheduled alarms, the next-alarm icon or notification, and the saved first-alarm
 * values in step with the active rows of the database.
 */
public class AlarmHandler
{
	
	Context context;
	Resources res;
	
	public AlarmHandler(Context ctx)
	{
		//constructor to get hold of context and resources
		context=ctx;
		res = context.getResources();
	}
	
	/**
	 * Reschedules every active row. Columns read here are 0 for the id, 2 for the time and 5 for
	 * the repeat days. No toast is shown, and every row is set as repeating.
	 */
	void initAlarms()
	{
		//get all active alarms from database
		DBHandler dh = new DBHandler(context);
		Cursor cursor = dh.select("Active=1", null, null);
		if (cursor.moveToFirst())
		{
			do
			{
				//first cancel any previously existing same alarm
				cancelAlarm(cursor.getInt(0));
				
				//set alarm without notification
				setAlarm(cursor.getLong(2), cursor.getInt(0), true, cursor.getString(5), false);
			} while (cursor.moveToNext());
		}
		cursor.close();
		dh.closeDB();
	}
	
	void setAlarm(long startTime, int id, boolean repeat, String repeatDays, boolean notify)
	{
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("ID", id);
		// The alarm id is the request code, so each alarm gets its own PendingIntent. cancelAlarm
		// rebuilds the same intent with the same id to match it, and extras do not count in that
		// match.
		PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long nextAlarm=getNextAlarm(startTime, repeatDays);
		// Repeats every 24 h (86,400,000 ms) from the first firing. repeatDays only chooses the
		// day of that first firing here.
		if (repeat) am.setRepeating(AlarmManager.RTC_WAKEUP, nextAlarm, AlarmManager.INTERVAL_DAY, sender);
		else am.set(AlarmManager.RTC_WAKEUP, nextAlarm, sender);
		if (notify) notifyTimeLeft(nextAlarm);
		// Refreshes the icon, notification, saved first alarm and widgets after every change.
		setStatusAndLock();//set alarm icons 
	}
	
	void cancelAlarm(int id)
	{
		Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        sender.cancel();
        setStatusAndLock();//set alarm icons 
	}
	
	void notifyTimeLeft(long time)
	{
		//toast message to tell the time left until next alarm
		long now = System.currentTimeMillis();
		int days = 0;
		int hours = 0;
		int minutes = 0;
		// Each loop uses a strict comparison, so an exact multiple counts one less: 60,000 ms left
		// gives 0 minutes. With 90,061,000 ms left the result is 1 day, 1 hour, 1 minute.
		while(now+DateUtils.DAY_IN_MILLIS<time){now=now+DateUtils.DAY_IN_MILLIS; days++;}
		while(now+DateUtils.HOUR_IN_MILLIS<time){now=now+DateUtils.HOUR_IN_MILLIS; hours++;}
		while(now+DateUtils.MINUTE_IN_MILLIS<time){now=now+DateUtils.MINUTE_IN_MILLIS; minutes++;}
		String message = "";
		
		if (days==1) message=message+days+" "+res.getString(R.string.day)+" ";
		else if (days>1) message=message+days+" "+res.getString(R.string.days)+" ";
		if (hours==1) message=message+hours+" "+res.getString(R.string.hour)+" ";
		else if (hours>1) message=message+hours+" "+res.getString(R.string.hours)+" ";
		// Minutes are always shown, and zero uses the plural string. Days and hours appear only
		// when above zero.
		if (minutes==1) message=message+minutes+" "+res.getString(R.string.minute)+" ";
		else message = message+minutes+" "+res.getString(R.string.minutes)+" ";
		message=message+res.getString(R.string.time_left);
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Returns the first time at or after now that keeps alarmTime's clock time and falls on a day
	 * marked in repeatString. repeatString is read as seven characters, Monday at index 0 to
	 * Sunday at 6, where "0" means off. At least one day must be on for the search below to stop.
	 */
	long getNextAlarm(long alarmTime, String repeatString)
	{
		//find out date and time for the next repeating alarm
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		Calendar alarm = Calendar.getInstance();
		alarm.setTimeInMillis(alarmTime);
		
		//add 1 day until alarmtime is greater than now
		while(alarm.getTimeInMillis()<now.getTimeInMillis())
		{
			// Adding calendar days keeps the wall-clock time across daylight-saving changes, which
			// adding 86,400,000 ms would not.
			alarm.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		//find out actual weekday minus 2, set -1 to 6 (to correspond with repeatDays)
		int weekDay = alarm.get(Calendar.DAY_OF_WEEK)-2;
		if (weekDay<0) weekDay=weekDay+7;
		
		int extraDays=0;
		//while no weekday true in repeat string move one step forward and add one to extraDays
		while (repeatString.substring(weekDay, weekDay+1).equals("0")) 
		{
			weekDay++;
			extraDays++;
			if (weekDay==7) weekDay=0;//go to beginning of the week
		}
		// Example: the alarm lands on a Friday (index 4) with "1000000". Indexes 5, 6 and 0 are
		// tried, so 3 days are added and the result is Monday.
		alarm.add(Calendar.DAY_OF_MONTH, extraDays);
		return alarm.getTimeInMillis();
	}
	
	boolean get24HourMode(Context ctx) 
	{
		//check if the user prefer 24 hour format
		return DateFormat.is24HourFormat(ctx);
	}
	
	/**
	 * Returns an empty string for a null calendar. The pattern follows the device's 12/24-hour
	 * setting.
	 */
	String formatDayAndTime(Context ctx, Calendar cal)
	{
		//create a formatted String of date and time
		String format;
		if (get24HourMode(ctx)) format = "E dd MMMM kk:mm"; else format = "E dd MMMM hh:mm aa";
		if (cal == null) return "";
		else return (String) DateFormat.format(format, cal);
	}
	
	/**
	 * Finds the earliest upcoming active alarm and shows it as the system alarm icon or as the app
	 * notification, following preferences. It then saves that alarm under the "firstAlarm"
	 * preferences and asks widgets to update.
	 */
	void setStatusAndLock()
	{
		//update with next alarm (starting with setting default values for the shared preference in case no alarm is set)
		DBHandler dh = new DBHandler(context);
		Cursor cursor = dh.select("Active=1", null, null);
		// -1 means no active alarm, and it is also the value saved when none exists.
		long firstAlarm=-1;  
		boolean showIcon=false;
		String timeString="";
		String firstTitle="";
		long firstRepType=0;
		String firstRepDays="";
		if (cursor.getCount()>0) 
		{
			cursor.moveToFirst();
			do
			{
				//check for earliest active alarm
				long thisAlarm=getNextAlarm(cursor.getLong(2), cursor.getString(5));
				if (firstAlarm==-1 || thisAlarm<firstAlarm)
				{
					firstAlarm=thisAlarm;
					firstTitle=cursor.getString(1);
					firstRepType=cursor.getLong(4);
					firstRepDays=cursor.getString(5);
				}
			} while (cursor.moveToNext());
			if (firstAlarm!=-1)
			{
				showIcon=true;
				Calendar calendar=Calendar.getInstance();
				calendar.setTimeInMillis(firstAlarm);
				timeString=formatDayAndTime(context, calendar);
			}	
		}
		cursor.close();
		dh.closeDB();
		
		//show either the system alarm icon or the app notification icon, depending on preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean originalIcon = prefs.getBoolean("alarmIcon", false);
        // With "anyIcon" off, both icons are cleared whatever "alarmIcon" says.
        if (!prefs.getBoolean("anyIcon", true)) showIcon=false;
		// The system icon is used only when "alarmIcon" is on, and the notification only when it
		// is off. Each branch clears the other one, so switching never leaves both showing.
		if (showIcon && originalIcon)
		{
			setStatusIcon(true,timeString);
			setNotificationIcon(false,"");
		}
		else if (!showIcon && originalIcon)
		{
			setStatusIcon(false,"");
			setNotificationIcon(false,"");
		}
		else if (showIcon && !originalIcon)
		{
			setStatusIcon(false,"");
			setNotificationIcon(true,timeString);
		}
		else if (!showIcon && !originalIcon)
		{
			setStatusIcon(false,"");
			setNotificationIcon(false,"");
		}
		
		SharedPreferences settings = context.getSharedPreferences("firstAlarm", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putLong("firstAlarm", firstAlarm);
    	editor.putString("firstTitle", firstTitle);
    	editor.putLong("firstRepType", firstRepType);
    	editor.putString("firstRepDays", firstRepDays);
    	// commit writes before returning, so anything reacting to the broadcast below reads the
    	// new values.
    	editor.commit();
		
		//broadcast info about alarm change
		Intent intent = new Intent();
    	intent.setAction("com.meltetor.myclock.widget.update");
    	context.sendBroadcast(intent);
	}
    
    void setStatusIcon(boolean show, String timeString)
    {
    	// Publishes the text through the system next-alarm setting and the alarmSet flag of the
    	// ALARM_CHANGED broadcast. Hiding sends empty text with false.
    	Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
    	Settings.System.putString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, timeString);
        alarmChanged.putExtra("alarmSet", show);
        context.sendBroadcast(alarmChanged);
    }
    void setNotificationIcon(boolean show,String timeString)
    {
    	NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	if (show)
    	{
    		// prepare notification icon
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        
    		// set default icon and look in preference for other
    		int icon=R.drawable.notification_icon_white;
	        // Style "1" gives the dark icon, "2" the third icon, and anything else the white
	        // default.
	        if (prefs.getString("notificationIconStyle", "0").equals("1")) icon=R.drawable.notification_icon_dark; 
	        else if (prefs.getString("notificationIconStyle", "0").equals("2")) icon=R.drawable.notification_icon_gingerbread; 
	        
	        // create the notification
    		Notification notification = new Notification(icon, null, 0); 
    		
    		//tap on notification action
	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        intent.setComponent(new ComponentName("com.meltetor.myclock","com.meltetor.myclock.MyClock"));
	        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
    		notification.setLatestEventInfo(context, res.getString(R.string.next_alarm) , timeString , contentIntent);
    		// Ongoing and no-clear keep the notification from being swiped away, so only
    		// nm.cancel(1) removes it.
    		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    		// Id 1 must match the cancel below.
    		nm.notify(1, notification);
    	}
    	else nm.cancel(1);
    }
}
