/*
 * Builds a settings screen from an XML resource and keeps each dependent option enabled or
 * disabled to match the checkbox it depends on. Inside a change listener, isChecked() still
 * returns the old state, so each checkbox handler treats "checked" as "being turned off". Several
 * listeners store the value themselves with setChecked or setValue and then return false, so the
 * framework does not store newValue again. Changes to icon options call
 * AlarmHandler.setStatusAndLock so the alarm icon updates at once, while theme and first-weekday
 * changes broadcast the widget update action. When auto snooze is on, the tone-in and auto snooze
 * times are checked against each other.
 */
package com.meltetor.myclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.util.List;

public class AlarmPreferences extends PreferenceActivity
{
	
	Context c;
	/**
	 * Taken once in onCreate from the default shared preferences and reused later by the color
	 * picker's OK button.
	 */
	SharedPreferences.Editor editor;
	Resources res;
	CheckBoxPreference autoSnooze;
	ListPreference autoSnoozeTime;
	CheckBoxPreference volumeActive;
	ListPreference volumeFunc;
	CheckBoxPreference shakeActive;
	ListPreference shakeFunc;
	CheckBoxPreference toneIn;
	ListPreference toneInTime;
	CheckBoxPreference vibration;
	CheckBoxPreference softVibration;
	CheckBoxPreference alarmIcon;
	CheckBoxPreference anyIcon;
	ListPreference notificationIconStyle;
	CheckBoxPreference mathProblem;
	CheckBoxPreference hardMath;
	CheckBoxPreference firstWeekDay;
	ListPreference weatherUpdate;
	Preference contact;
	Preference donate;
	Preference premium;
	Preference themeColorPicker;
	/**
	 * Used to rebuild the status or notification icon after any icon-related preference changes.
	 */
	AlarmHandler ah;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	addPreferencesFromResource(R.xml.alarm_preferences);
    	editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    	
    	res=getResources(); 
    	anyIcon = (CheckBoxPreference) findPreference("anyIcon");  
    	alarmIcon = (CheckBoxPreference) findPreference("alarmIcon");   
    	autoSnooze = (CheckBoxPreference) findPreference("autoSnooze");
    	autoSnoozeTime = (ListPreference) findPreference("autoSnoozeTime");
    	weatherUpdate = (ListPreference) findPreference("weatherUpdate");
    	volumeActive = (CheckBoxPreference) findPreference("volumeActive");
    	volumeFunc = (ListPreference) findPreference("volumeFunc");
    	shakeActive = (CheckBoxPreference) findPreference("shakeActive");
    	shakeFunc = (ListPreference) findPreference("shakeFunc");
    	toneIn = (CheckBoxPreference) findPreference("toneIn");
    	vibration = (CheckBoxPreference) findPreference("vibrator");
    	softVibration = (CheckBoxPreference) findPreference("softVibrator");
    	mathProblem = (CheckBoxPreference) findPreference("mathProblem");
    	hardMath = (CheckBoxPreference) findPreference("hardMath");
    	firstWeekDay = (CheckBoxPreference) findPreference("firstWeekDay");
    	toneInTime = (ListPreference) findPreference("toneInTime");
    	notificationIconStyle = (ListPreference) findPreference("notificationIconStyle");
    	contact = findPreference("contact");
    	donate = findPreference("donate");
    	premium = findPreference("premium");
    	
    	themeColorPicker = findPreference("themeColorPicker");
        ah = new AlarmHandler(this);
    	
    	//check if pro is installed
		Intent i = new Intent(Intent.ACTION_MAIN);
		// premium is disabled whenever this explicit component resolves to an installed activity,
		// as checked by isCallable.
		i.setComponent(new ComponentName("com.meltetor.myclock2","com.meltetor.myclock2.Main"));
		if (isCallable(i)) premium.setEnabled(false);
    	
    	// These lines only ever enable a dependent option; when the parent checkbox is unchecked,
    	// the option keeps whatever enabled state the preference resource gave it.
    	if (autoSnooze.isChecked()) autoSnoozeTime.setEnabled(true);
    	if (volumeActive.isChecked()) volumeFunc.setEnabled(true);
    	if (shakeActive.isChecked()) shakeFunc.setEnabled(true);
    	if (toneIn.isChecked()) toneInTime.setEnabled(true);           
    	// The icon style only applies to the app's own notification, which setStatusAndLock uses
    	// only when alarmIcon is off.
    	if (!alarmIcon.isChecked()) notificationIconStyle.setEnabled(true);
    	if (vibration.isChecked()) softVibration.setEnabled(true);
    	if (mathProblem.isChecked()) hardMath.setEnabled(true);
    	// Checked after the lines above so that it overrides them: with anyIcon off,
    	// setStatusAndLock shows no icon at all, so both icon options are greyed out.
    	if (!anyIcon.isChecked())
    	{
    		alarmIcon.setEnabled(false);
        	notificationIconStyle.setEnabled(false);
    	}
    	// Stored so the anonymous listeners below can reach the activity as a Context.
    	c=this;
    	
    	themeColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener()
    	{
            @Override
            public boolean onPreferenceClick(Preference preference) 
            {
            	// setup a color picker dialog
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            	// The dialog starts from the saved themeColors value, or from the parsed default
            	// color if none is saved.
            	final ColorPickerDialog cpd = new ColorPickerDialog(c,prefs.getInt("themeColors", Color.parseColor("#0097FF")));
            	cpd.setAlphaSliderVisible(false);
                cpd.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // save color to preference
                    	editor.putInt("themeColors", cpd.getColor());
                        // commit writes synchronously, so the new color is already stored when the
                        // widget update broadcast below is received.
                        editor.commit();
                        
                        // broadcast intent to update widget
                        Intent intent = new Intent();
                    	intent.setAction("com.meltetor.myclock.widget.update");
                        c.sendBroadcast(intent);
                    }
                });
                cpd.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // do nothing
                    }
                });
                // show the color picker dialog
                cpd.show();
                // Returning false leaves any further click handling to the framework; the color is
                // saved only by the OK button.
                return false;
            }
    	});
    
    	contact.setOnPreferenceClickListener(new OnPreferenceClickListener()
    	{
    		@Override
    		public boolean onPreferenceClick(Preference preference) 
    		{
    			Intent emailIntent = new Intent(Intent.ACTION_SEND);
    			String[] recipients = new String[]{"contact@example.com", ""};
    			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
    			emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_name));
    			// This MIME type restricts the chooser to apps that handle email messages.
    			emailIntent.setType("message/rfc822");
    			startActivity(Intent.createChooser(emailIntent, res.getString(R.string.contact_me)));
    			return false;
    		}
    	});
    	
    	donate.setOnPreferenceClickListener(new OnPreferenceClickListener()
    	{
    		@Override
    		public boolean onPreferenceClick(Preference preference) 
    		{
    			// Opens the donation page in whatever app handles a view intent for this web
    			// address.
    			String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=YOUR_PAYPAL_ID&lc=SE&item_name=ExampleDev&item_number=App%20donation&currency_code=EUR&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted";
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setData(Uri.parse(url));
    			startActivity(i);
    			return false;
    		}
    	});
    	
    	premium.setOnPreferenceClickListener(new OnPreferenceClickListener()
    	{
    		@Override
    		public boolean onPreferenceClick(Preference preference) 
    		{
    			Intent i = new Intent(Intent.ACTION_VIEW);
			     // The market scheme opens the store listing for the package named in the URI.
			     i.setData(Uri.parse("market://details?id=com.meltetor.myclock2"));
			     startActivity(i);
			     return false;
    		}
    	});
    	
    	anyIcon.setOnPreferenceChangeListener(
    		new OnPreferenceChangeListener()
    		{
    			@Override
    			public boolean onPreferenceChange(Preference preference, Object newValue) 
    			{
    				//workaround since checkbox shows previous value on first click
    				if (anyIcon.isChecked())
    				{
    					anyIcon.setChecked(false);
    					alarmIcon.setEnabled(false);
    		        	notificationIconStyle.setEnabled(false);
    				}
    				else
    				{
    					anyIcon.setChecked(true);
    					alarmIcon.setEnabled(true);
    		        	// When icons are turned back on, the style list is enabled only if the
    		        	// system alarm icon is not selected.
    		        	notificationIconStyle.setEnabled(!alarmIcon.isChecked());
    				}
    				ah.setStatusAndLock();
    				return false;
    			}
    		});

    	alarmIcon.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
    		{
    			@Override
    			public boolean onPreferenceChange(Preference preference, Object newValue) 
    			{
    				//workaround since checkbox shows previous value on first click
    				if (alarmIcon.isChecked())
    				{
    					// Works the same way as the anyIcon handler: the stored value is flipped
    					// first, then setStatusAndLock reads "alarmIcon" and switches between the
    					// system icon and the app notification.
    					alarmIcon.setChecked(false);
    		        	notificationIconStyle.setEnabled(true);
    				}
    				else
    				{
    					alarmIcon.setChecked(true);
    		        	notificationIconStyle.setEnabled(false);
    				}
    				ah.setStatusAndLock();
    				return false;
    			}
    		});
    	
    	vibration.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//workaround since checkbox shows previous value on first click
				if (vibration.isChecked()) softVibration.setEnabled(false);
			    else softVibration.setEnabled(true);
				return true;
			}
		});
    	
    	autoSnooze.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//workaround since checkbox shows previous value on first click
				if (autoSnooze.isChecked()) autoSnoozeTime.setEnabled(false);
			    else 
			    {
			    	autoSnoozeTime.setEnabled(true);
			    }
				return true;
			}
		});
    	
    	autoSnoozeTime.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// The new auto snooze value counts in minutes and is multiplied to milliseconds,
				// while the tone-in value is compared as given. For example, auto snooze "5" gives
				// 300000, so a tone-in value of 600000 would reject the change.
				boolean change=true;
				if (autoSnooze.isChecked())
				{
					int toneTime=Integer.parseInt(toneInTime.getValue());
					int autoTime=Integer.parseInt((String)newValue);
					if (toneTime>(autoTime*DateUtils.MINUTE_IN_MILLIS)) change=false;
				}
				// setValue stores an accepted value; returning false in both cases stops the
				// framework from storing a rejected one.
				if (change) autoSnoozeTime.setValue((String)newValue);
				else notifyWrong();
				return false;
			}
		});
    	
    	volumeActive.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//workaround since checkbox shows previous value on first click
				if (volumeActive.isChecked()) volumeFunc.setEnabled(false);
			    else volumeFunc.setEnabled(true);
				return true;
			}
		});
    	
    	shakeActive.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//workaround since checkbox shows previous value on first click
				if (shakeActive.isChecked()) shakeFunc.setEnabled(false);
			    else shakeFunc.setEnabled(true);
				return true;
			}
		});
    	
    	toneIn.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//workaround since checkbox shows previous value on first click
				if (toneIn.isChecked()) toneInTime.setEnabled(false);
			    else toneInTime.setEnabled(true);
				return true;
			}
		});
    	
     	toneInTime.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				boolean change=true;
				if (autoSnooze.isChecked())
				{
					// The same check as for auto snooze, seen from the other side: here the new
					// value is the tone-in time and the saved auto snooze minutes are the limit.
					int toneTime=Integer.parseInt((String)newValue);
				    int autoTime=Integer.parseInt(autoSnoozeTime.getValue());
					if (toneTime>(autoTime*DateUtils.MINUTE_IN_MILLIS)) change=false;
				}
				if (change) toneInTime.setValue((String)newValue);
				else notifyWrong();
				return false;
			}
		});
    	
     	mathProblem.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//workaround since checkbox shows previous value on first click
				if (mathProblem.isChecked()) hardMath.setEnabled(false);
			    else hardMath.setEnabled(true);
				return true;
			}
		});
     	
     	// The checkbox is flipped by hand and false is returned. The broadcast comes after the
     	// flip so the widget reads the new first-weekday setting.
     	firstWeekDay.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//workaround since checkbox shows previous value on first click
				if (firstWeekDay.isChecked()) firstWeekDay.setChecked(false);
			    else firstWeekDay.setChecked(true);
			    
			    // broadcast an intent to update the widget
		    	Intent intent = new Intent();
		    	intent.setAction("com.meltetor.myclock.widget.update");
		    	c.sendBroadcast(intent);
		    	
				return false;
			}
		});
     	
     	notificationIconStyle.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// Stored before setStatusAndLock, which through setNotificationIcon reads
				// notificationIconStyle: "1" and "2" pick other drawables, anything else keeps the
				// white one.
				notificationIconStyle.setValue((String)newValue);
				ah.setStatusAndLock();
				return false;
			}
		});
     	
     	weatherUpdate.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				weatherUpdate.setValue((String)newValue);
				
				//if setting is not manual restart the weather service
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            	String city = prefs.getString("cityName", "");
				// The service is always stopped first, so a change of interval takes effect. It is
				// restarted only when the value is not "0" and a cityName has been saved; choosing
				// "0" leaves it stopped.
				stopService(new Intent(c, WeatherService.class));
				if (!((String)newValue).equals("0") && !"".equals(city)) startService(new Intent(c, WeatherService.class));
			    return false;
			}
		});
    }    
    
    /**
     * Shown by both timing listeners when a tone-in time would be longer than the auto snooze
     * time.
     */
    void notifyWrong()
    {
    	//toast message to tell the option is wrong
    	
		Toast toast = Toast.makeText(this, res.getString(R.string.cant_set_tone_in_time), Toast.LENGTH_SHORT);
		toast.show();
    }

    private boolean isCallable(Intent intent) 
    {
    	// MATCH_DEFAULT_ONLY counts only activities that accept the default category. The result
    	// is true when at least one activity matches.
    	List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
    			PackageManager.MATCH_DEFAULT_ONLY);
    	return list.size() > 0;
    }
}
