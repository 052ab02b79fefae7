package com.meltetor.myclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

/*This is the receiver for the alarms.
 * It gets the associated alarm-id and retrieves the alarm-information from the database.
 * If the current day is set to be an alarm-day, it will start a new activity - if not, the receiver will be finished. */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent serviceIntent) {
		/* Acquire a wakelock to make sure that the device won't go to sleep during the execution of the alarm. */
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The dim wake lock is held for the whole of onReceive. It is released at the end even
		// when the lookup fails, because errors inside the try block are caught.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AlarmCheck");
		wl.acquire();
		/* Get information and construct intent for new activity. */
		Log.i("myClock - Test", "START - 1");
		Bundle bundle = serviceIntent.getExtras();
		int ID = bundle.getInt("ID");
		String desc = "ERROR", path = "/sdcard/abcdefghijklmnopqrstuvxyz/123.mp3", repDays = "1111111", whichDay;
		long startTime = 0, repType = 0, type = 0;
		boolean startAlarm = false;
		Log.i("myClock - Test", "2");
		try {
			/* Open a database object and query for the alarm based on the alarm-id. */
			DBHandler dbAccess = new DBHandler(context);
			// Only one row is asked for. If no row has this ID, or repDays is too short, a call
			// below throws, startAlarm stays false and no alert opens.
			Cursor cursor = dbAccess.select("ID=" + ID, null, "1");
			cursor.moveToFirst();
			Log.i("myClock - Test", "3");
			/* Determine if the current day is marked as an alarm-day or not. */
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// repDays is indexed from Monday. Calendar gives Sunday=1 and Monday=2, so Monday maps
			// to 0 and Sunday (1-2=-1) wraps to 6.
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 2;
			if (dayOfWeek < 0)
				dayOfWeek += 7;
			Log.i("myClock - Test", "4");
			// Columns are read by position in table order: 1 Title, 2 Time, 3 Sound, 4 RepType, 5
			// RepDays, 6 Type.
			desc = cursor.getString(1);
			startTime = cursor.getLong(2);
			path = cursor.getString(3);
			repType = cursor.getLong(4);
			repDays = cursor.getString(5);
			type = cursor.getLong(6);
			cursor.close();
			dbAccess.closeDB();
			whichDay = repDays.substring(dayOfWeek, dayOfWeek + 1);
			/* "1" in repDays means enabled, anything else means disabled. */
			if (whichDay.equals("1"))
				startAlarm = true;
		} catch (Exception ex) {
			Log.e("myClock error", ex.toString());
		}
		/* If the current day is marked as an alarm-day, start a new activity and pass all relevant data. */
		if (startAlarm) {
			Log.i("myClock - Test", "5");
			Intent myIntent = new Intent();
			myIntent.setClass(context, AlarmAlert.class);
			myIntent.setAction(MyClock.class.getName());
			// NEW_TASK is required when starting an activity from a receiver's context.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			myIntent.putExtra("ID", ID).putExtra("desc", desc)
					.putExtra("startTime", startTime).putExtra("path", path)
					.putExtra("repType", repType)
					.putExtra("repDays", repDays).putExtra("type", type);
			context.startActivity(myIntent);
			Log.i("myClock - Test", "6");
		}
		/* Release the wakelock so that the device can go back to sleep. */
		Log.i("myClock - Test", "7");
		wl.release();
		Log.i("myClock - Test", "READY - 8");
	}
}
