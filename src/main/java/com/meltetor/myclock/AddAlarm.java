package com.meltetor.myclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class AddAlarm extends Activity {

	Button dateButton, timeButton, soundButton, confirm_dismiss, confirm_save;
	Spinner repeatSpinner, typeSpinner;
	EditText titleText;
	CheckBox checkBoxMon, checkBoxTues, checkBoxWednes, checkBoxThurs, checkBoxFri, checkBoxSatur, checkBoxSun;
	Resources res;
	LinearLayout header, custom;
	LinearLayout dismiss_panel;
	
	Calendar cal;
	int year, month, day, hour, minute;
	Context context;
	Cursor musicCursor, alarmCursor;
	int music_column_index, customCount=7;
	boolean soundPlaying = false;
	String[] repeatStrings, typeStrings;
	/**
	 * One flag per weekday, Monday at index 0 to Sunday at index 6, matching the checkbox
	 * handlers. All start at 1, so customCount starts at 7, and the two must change together.
	 */
	int customRepeat[] = {1,1,1,1,1,1,1};
	int soundType = 0;
	int soundChoice = 0, soundChoiceTemp = 0;
	AlertDialog soundChooserAlert, alarmAlert, musicAlert;
	AlertDialog.Builder alarmBuilder, musicBuilder;
	MediaPlayer mp;
	AudioManager volumeControl;
	boolean animationActive = false;
	boolean dismiss_show = false;

	// Animation sources
	Animation dismiss_intro;
	Animation dismiss_outro;
	
	// the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int y, int m, int d) {
                	// Store the date in temp variables
                	year = y;
                	// m is zero-based, so it is shown as m+1. For example, m=0 and d=5 display as
                	// y-01-05.
                	month = m;
                	day = d;
                	String mString, dString;
                	// If the month has a single digit, add a leading zero
                	if ((m+1)<10)
        				mString = "0"+(m+1);
        			else
        				mString = ""+(m+1);
                	// If the day has a single digit, add a leading zero
        			if (d<10)
        				dString = "0"+d;
        			else
        				dString = ""+d;
        			// Set the date button text
                    dateButton.setText(y + "-" + mString + "-" + dString);
                }
            };
	
    // the callback received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int h, int min) {
            	// Store the time in temp variables
            	hour = h;
            	minute = min;
            	String alarmTime;
            	String hString, mString;
            	int ampm = 0;
            	
            	// Place a leading zero if the value is less than 10
            	if (DateFormat.is24HourFormat(context)) {
            		if (h<10)
    					hString = "0"+h;
    				else
    					hString = ""+h;
            	} else {
            		// ampm 0 means 24-hour display, 1 AM and 2 PM. Hours above 12 lose 12, and
            		// hours from 12 up are PM. So h=13 shows 01 PM, h=12 shows 12 PM and h=0 shows
            		// 12 AM, as the alarm list does.
            		int tempHour = h;
            		ampm = 1;
            		
            		// If more than 12, deduct 12 from the hour
            		if (h>12)
            			tempHour -=12;
            		if (tempHour==0)
            			tempHour = 12;
            		
            		// Set the pm indicator
            		if (h>11)
            			ampm = 2;
            		
            		// Place a leading zero if the value is less than 10
            		if (tempHour<10)
    					hString = "0"+tempHour;
    				else
    					hString = ""+tempHour;
            	}
            	
            	// Place a leading zero if the value is less than 10
            	if (min<10)
					mString = "0"+min;
				else
					mString = ""+min;
            	
            	// Set the text for the time display
            	alarmTime = hString+":"+mString;
            	
            	// Append the AM/PM indicator for 12-hour format
        		if (ampm==1)
        			alarmTime +=" AM";
        		else if (ampm==2)
					alarmTime +=" PM";
        		
        		// Update the time display text
                timeButton.setText(alarmTime);
            }
        };

	
	/**
	 * onCreate()
	 * Called when the AddAlarm class is created
	 * Set up elements
	 * @param Bundle savedInstanceState
	 */
	protected void onCreate(Bundle savedInstanceState) {

		// Construct the superclass and window
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_edit_alarm);
		
		// This is the source for alarms
		setVolumeControlStream(AudioManager.STREAM_ALARM);
		
		// Stop keyboard from starting up
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Load resource pool and preferences
		res = getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored theme color is used for the background, with this blue as the fallback when
		// none has been saved.
		int themeColor = prefs.getInt("themeColors", Color.parseColor("#0097FF"));
		
		// Get a context for later use
		context = this;
		
		// Get the current time from system
		cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		
		// Get the volume control object
		volumeControl = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// Set the header elements
		header = (LinearLayout)findViewById(R.id.header);
		LinearLayout background = (LinearLayout)findViewById(R.id.background);
		
		background.setBackgroundColor(themeColor);
		ImageButton saveAdd = (ImageButton) findViewById(R.id.save);
		saveAdd.setOnClickListener(saveAlarm);
		
		// Title editing box
		titleText = (EditText) findViewById(R.id.title);
		
		// Date picker button
		dateButton = (Button) findViewById(R.id.date);
		// Obtain string arrays for spinners
		repeatStrings = res.getStringArray(R.array.repeatText);
		typeStrings = res.getStringArray(R.array.typeText);
		
		String mString, dString;
		if ((month+1)<10)
			mString = "0"+(month+1);
		else
			mString = ""+(month+1);
		if (day<10)
			dString = "0"+day;
		else
			dString = ""+day;
	    dateButton.setText(year + "-" +  mString + "-" + dString);
	    dateButton.setOnClickListener(chooseDate);
	    
	    // Set the time picker button
	    timeButton = (Button) findViewById(R.id.time);
	    String alarmTime, hString;
	    int ampm = 0;
	    if (DateFormat.is24HourFormat(context)) {
	    	if (hour<10)
				hString = "0"+hour;
			else
				hString = ""+hour;
	    } else {
	    	// Same 12-hour conversion as onTimeSet. The two must be changed together to keep the
	    	// initial text and the picked text alike.
	    	int tempHour = hour;
	    	ampm = 1;
	    	if (hour>12)
	    		tempHour -=12;
	    	if (tempHour==0)
	    		tempHour = 12;
	    	if (hour>11)
	    		ampm = 2;
	    	
	    	if (tempHour<10)
				hString = "0"+tempHour;
			else
				hString = ""+tempHour;
	    }
	    if (minute<10)
			mString = "0"+minute;
		else
			mString = ""+minute;
    	alarmTime = hString+":"+mString;
    	
    	if (ampm==1)
			alarmTime +=" AM";
		else if (ampm==2)
			alarmTime +=" PM";
		
	    timeButton.setText(alarmTime);
	    timeButton.setOnClickListener(chooseTime);
	    
	    // Set the spinners for type based on the string arrays
	    typeSpinner = (Spinner) findViewById(R.id.type);
	    repeatSpinner = (Spinner) findViewById(R.id.repeat);
	    // Set the sound picker button
	    soundButton = (Button) findViewById(R.id.sound);
        
	    // Query for music files and alarm tones
	    String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE };
        // IS_MUSIC and IS_ALARM used as the selection keep only rows where that flag is nonzero.
        // The activity manages these cursors, so they are not closed here.
        musicCursor =  managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Audio.Media.IS_MUSIC, null, MediaStore.Audio.Media.TITLE+" ASC");
        alarmCursor =  managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, proj, MediaStore.Audio.Media.IS_ALARM, null, MediaStore.Audio.Media.TITLE+" ASC");
        
        // Set up the dialog
        initSoundChooserPicker();
        
        // Handle button clicks
        soundButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				soundChooserAlert.show();
			}
		  });
        
        // Set up the spinners and arrays for the sound picker
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // String it all together
        if (musicCursor != null && musicCursor.getCount()!= 0) {
	        for (int i = 0; i < musicCursor.getCount(); i++) {
	        	 musicCursor.moveToPosition(i);
	        	 music_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
	        	 adapter.add(musicCursor.getString(music_column_index));
			}
        }
        // Set up the music dialog
        initMusicPicker(adapter, -1);
        
        // Set up the spinners and arrays for the sound picker
        adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item);

        if (alarmCursor != null && alarmCursor.getCount()!= 0) {
	        for (int i = 0; i < alarmCursor.getCount(); i++) {
	        	 alarmCursor.moveToPosition(i);
	        	 music_column_index = alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
	        	 adapter.add(alarmCursor.getString(music_column_index));
	        	 
	        	 // The first alarm tone is shown as the initial sound. This matches soundChoice 0,
	        	 // soundType 0 and the preselected item 0 of the alarm tone dialog.
	        	 if (i==0)
		        	soundButton.setText(alarmCursor.getString(music_column_index));
			}
        }
        
        // Set up the alarm tone dialog
        initAlarmtonePicker(adapter, 0);
        
        adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < repeatStrings.length; i++) {
        	 adapter.add(repeatStrings[i]);
		}
        
        custom = (LinearLayout)findViewById(R.id.custom);
        // Handle selection events for the repeat spinner
        repeatSpinner.setAdapter(adapter);
        
        repeatSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { 
				  // Show the custom day checkboxes only for the custom choice
		            if (pos==3) {
		            	custom.setVisibility(View.VISIBLE);
		            } else {
		            	custom.setVisibility(View.GONE);
		            }
		      }
			  public void onNothingSelected(AdapterView<?> parent) { }
		  });
        
        adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < typeStrings.length; i++) {
        	 adapter.add(typeStrings[i]);
		}
        typeSpinner.setAdapter(adapter);
        
        checkBoxMon = (CheckBox)findViewById(R.id.mon);
        checkBoxMon.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (checkBoxMon.isChecked()) {
	        		customCount++;
	        		customRepeat[0]=1;
	        	} else if (customCount==1) {
	        		checkBoxMon.setChecked(true);
	        	} else {
	        		customCount--;
	        		customRepeat[0]=0;
	        	}
			}
        });
        
        checkBoxTues = (CheckBox)findViewById(R.id.tues);
        checkBoxTues.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (checkBoxTues.isChecked()) {
	        		customCount++;
	        		customRepeat[1]=1;
	        	} else if (customCount==1) {
	        		checkBoxTues.setChecked(true);
	        	} else {
	        		customCount--;
	        		customRepeat[1]=0;
	        	}
			}
        });
        
        checkBoxWednes = (CheckBox)findViewById(R.id.wednes);
        checkBoxWednes.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (checkBoxWednes.isChecked()) {
	        		customCount++;
	        		customRepeat[2]=1;
	        	} else if (customCount==1) {
	        		checkBoxWednes.setChecked(true);
	        	} else {
	        		customCount--;
	        		customRepeat[2]=0;
	        	}
			}
        });
        
        checkBoxThurs = (CheckBox)findViewById(R.id.thurs);
        checkBoxThurs.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (checkBoxThurs.isChecked()) {
	        		customCount++;
	        		customRepeat[3]=1;
	        	} else if (customCount==1) {
	        		checkBoxThurs.setChecked(true);
	        	} else {
	        		customCount--;
	        		customRepeat[3]=0;
	        	}
			}
        });
        
        checkBoxFri = (CheckBox)findViewById(R.id.fri);
        checkBoxFri.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (checkBoxFri.isChecked()) {
	        		customCount++;
	        		customRepeat[4]=1;
	        	} else if (customCount==1) {
	        		checkBoxFri.setChecked(true);
	        	} else {
	        		customCount--;
	        		customRepeat[4]=0;
	        	}
			}
        });
        
        checkBoxSatur = (CheckBox)findViewById(R.id.satur);
        checkBoxSatur.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (checkBoxSatur.isChecked()) {
	        		customCount++;
	        		customRepeat[5]=1;
	        	} else if (customCount==1) {
	        		checkBoxSatur.setChecked(true);
	        	} else {
	        		customCount--;
	        		customRepeat[5]=0;
	        	}
			}
        });
        
        checkBoxSun = (CheckBox)findViewById(R.id.sun);
        checkBoxSun.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (checkBoxSun.isChecked()) {
	        		customCount++;
	        		customRepeat[6]=1;
	        	} else if (customCount==1) {
	        		checkBoxSun.setChecked(true);
	        	} else {
	        		customCount--;
	        		customRepeat[6]=0;
	        	}
			}
        });
		
      	// Find the set up confirmation panel
  		dismiss_panel = (LinearLayout) findViewById(R.id.confirm_panel);
  		// Find the two buttons for the panel
  		confirm_save = (Button) findViewById(R.id.confirm_save);
  		confirm_dismiss = (Button) findViewById(R.id.confirm_dismiss);
  		
  		// Load animations for fading in the panel
  		dismiss_intro = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
  		dismiss_outro = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
  		
  		if (dismiss_show == true)
  			dismiss_panel.setVisibility(View.VISIBLE);

  		// Listen for the end of the fade intro animation
  		dismiss_intro.setAnimationListener(new AnimationListener() { 

  			// A fade changes only how the panel is drawn, not its visibility. The state is set
  			// when the fade ends so the panel stays shown. dismiss_show then records which way the
  			// next back press fades.
  			public void onAnimationEnd(Animation arg0) {
  				// Show the panel at the end of the animation
  				dismiss_panel.setVisibility(View.VISIBLE);
  				animationActive = false;
  				dismiss_show = true;
  			}
  			public void onAnimationRepeat(Animation arg0) { }
  			public void onAnimationStart(Animation arg0) { 
  				animationActive = true;
  			}
  		});
  		
  		// Listen for the end of the fade out animation
  		dismiss_outro.setAnimationListener(new AnimationListener() { 

  			public void onAnimationEnd(Animation arg0) {
  				// Hide the panel at the end of the animation
  				dismiss_panel.setVisibility(View.INVISIBLE);
  				animationActive = false;
  				dismiss_show = false;
  			}
  			public void onAnimationRepeat(Animation arg0) { }
  			public void onAnimationStart(Animation arg0) {
  				animationActive = true;
  			}
  		});
  		
  		confirm_save.setOnClickListener(saveAlarm);
  		// Leaves without saving. A preview still playing is stopped in onDestroy.
  		confirm_dismiss.setOnClickListener(new OnClickListener () {
  			public void onClick(View v) {

  				 finish();
  			}
		});	
	 }
	
	/**
	 * onDestroy() - A preview still playing stops with the screen, and its player is released
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (mp != null) mp.release();
	}
	
	/**
	 * onCreateOptionsMenu() - No menu items are added
	 * @param menu
	 * @return true
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        return true;
   }
	/**
	 * onOptionsItemSelected()
	 * Called when an option is selected
	 * Save menu item
	 * @param MenuItem
	 * @return boolean
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean mResult = true;

	    switch (item.getItemId()) {
	    // Item id 1 saves. onCreateOptionsMenu adds no items, so this runs only if an item with
	    // that id is added elsewhere.
	    case 1:
	    	save();
	        break;
	    default:
	        mResult = false;
	    }
	    return mResult;
	}
	
	
	/**
	 * onClickListener() - Handles the clicking of the save button
	 */
	private OnClickListener saveAlarm = new View.OnClickListener(){
		public void onClick(View v){
		      save();
	    }
	};
	
	/**
	 * onClickListener() - Handles the clicking of the date picker
	 */
	private OnClickListener chooseDate = new View.OnClickListener(){
		public void onClick(View v){
		      showDialog(DATE_DIALOG_ID);
	    }
	};
	/**
	 * onClickListener() - Handles the clicking of the time picker
	 */
	private OnClickListener chooseTime = new View.OnClickListener(){
		public void onClick(View v){
		      showDialog(TIME_DIALOG_ID);
	    }
	};
	
	/**
	 * fadeConfirm()
	 * Fade the confirm box in and out
	 */
	void fadeConfirm() {
		// Presses during a fade are ignored. This stops a second back press from restarting the
		// animation halfway.
		if (dismiss_show==true && animationActive==false)
			dismiss_panel.startAnimation(dismiss_outro);
		else if (dismiss_show==false && animationActive==false)
			dismiss_panel.startAnimation(dismiss_intro);
	}
	
	
	/**
	 * initSoundChooserPicker ()
	 * Initialise a dialog with the items from an array of string resources
	 * Handles the click events for the items
	 */
	void initSoundChooserPicker() {
		String[] tempSoundChooserArray = res.getStringArray(R.array.soundChooser);
		
		// Set up and initialize the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(tempSoundChooserArray, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if (item==0) {
		    		alarmAlert.show();
		    	} else if (item==1) {
		    		 // The music list can be empty. A toast is shown instead of an empty dialog.
		    		 if (musicCursor!=null && musicCursor.getCount()>0) {
					    musicAlert.show();
		    		 } else {
		    			 Toast toast;
						 toast = Toast.makeText(context, res.getString(R.string.none), Toast.LENGTH_SHORT);
						 toast.show();
		    		 }
		    	} else {
		    		// If the Silent option is selected
		    		soundButton.setText(getResources().getStringArray(R.array.soundChooser)[2]);
		    		soundType = 2;
		    	}
		        
		    }
		});
		soundChooserAlert = builder.create();
	}
	/**
	 * initAlarmtonePicker()
	 * Initialise a Dialog for selecting the alarm ringtone using an AlertDialog
	 * Store the current selection in a temp variable
	 * Play the selected sound
	 * Stop the sound and apply the selection
	 * Stop the sound if cancelled
	 * @param ArrayAdapter
	 * @param int selectedItem
	 */
	void initAlarmtonePicker(ArrayAdapter<CharSequence> adapter, int selectedItem) {
		alarmBuilder = new AlertDialog.Builder(this);
		alarmBuilder.setSingleChoiceItems(adapter, selectedItem, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Kept apart from soundChoice so that browsing the list changes nothing until OK
		    	// is pressed. Cancelling only stops the preview.
		    	soundChoiceTemp = item;
		    	// The previous preview loops, so it has to be stopped and released before mp is
		    	// replaced by a new player.
		    	stopSound();
		    	if (mp != null) mp.release();
		    	mp = new MediaPlayer();
		    	mp.setAudioStreamType(AudioManager.STREAM_ALARM);
		    	mp.setLooping(true);
		    	String filePath="";
	 			// Point to the selected alarm tone file
	 			if (alarmCursor!=null && alarmCursor.getCount()!=0) {
	 				alarmCursor.moveToPosition(item);
     				// Column 0 is DATA, the file path, because it comes first in the projection
     				// built in onCreate.
     				filePath = alarmCursor.getString(0);
     			}

	 			playSound(filePath);
		    }
		});
		alarmBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				stopSound();
				soundType = 0;
				// The row marked in this list, whichever row the other list had last.
				soundChoice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				if (alarmCursor!=null && alarmCursor.getCount()!=0) {
					alarmCursor.moveToPosition(soundChoice);
	        	 	music_column_index = alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
	        	 	soundButton.setText(alarmCursor.getString(music_column_index));
     			}
		    }
		});
		alarmBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
		    	stopSound();
		    }
		});
		alarmAlert = alarmBuilder.create();
	}
	/**
	 * initMusicPicker()
	 * Initialise a Dialog for selecting a music file as the alarm sound using an AlertDialog
	 * Store the current selection in a temp variable
	 * Play the selected sound
	 * Stop the sound and apply the selection
	 * Stop the sound if cancelled
	 * @param ArrayAdapter
	 * @param int selectedItem
	 */
	void initMusicPicker(ArrayAdapter<CharSequence> adapter, int selectedItem) {
		musicBuilder = new AlertDialog.Builder(this);
		musicBuilder.setSingleChoiceItems(adapter, selectedItem, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	stopSound();
		    	if (mp != null) mp.release();
		    	soundChoiceTemp = item;
		    	mp = new MediaPlayer();
		    	mp.setAudioStreamType(AudioManager.STREAM_ALARM);
		    	mp.setLooping(true);
		    	String filePath="";
	 			// Point to file in SDcard
	 			if (musicCursor!=null && musicCursor.getCount()!=0) {
	 				musicCursor.moveToPosition(item);
     				filePath = musicCursor.getString(0);
     			}

	 			playSound(filePath);
		    }
		});
		musicBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				stopSound();
				// With no row marked in the music list, OK keeps the sound chosen before.
				if (((AlertDialog) dialog).getListView().getCheckedItemPosition() < 0) return;
				soundType = 1;
				soundChoice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				if (musicCursor!=null && musicCursor.getCount()!=0) {
					musicCursor.moveToPosition(soundChoice);
	        	 	music_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
	        	 	soundButton.setText(musicCursor.getString(music_column_index));
     			}
		    }
		});
		musicBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
		    	stopSound();
		    }
		});
		musicAlert = musicBuilder.create();
	}
	/**
	 * stopSound()
	 * Stops any sound playing
	 * Ignores any errors, e.g. when no player has been created yet
	 */
	void stopSound() {
		// mp is null until a sound has been previewed, and stop() can throw if the player was
		// never prepared. Both cases are ignored here.
		try {
			mp.stop();
		} catch (Exception e) { 
		}
	}

	/**
	 * playSound()
	 * Plays a given sound, falling back to the default alarm sound
	 * and then to the bundled alarm sound
	 * @param String filePath
	 */
	void playSound(String filePath) {
		// Tries the chosen file first, then the system default alarm sound, then the bundled alarm
		// sound. Each fallback runs only if the one before it throws.
		try {
			mp.setDataSource(filePath);
	    	mp.prepare();
	    	
		} catch (Exception e) {
			try {
				mp.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		    	mp.prepare();
			} catch (Exception er) {
				try {
					// MediaPlayer.create returns an already prepared player, but not a looping
					// one, so looping is set again.
					mp.release();
					mp = MediaPlayer.create(this, R.raw.alarm); 
					mp.setLooping(true);
				} catch (Exception err) {
				}
			}
		}
		mp.start();
	}

	
	// Date and time picker
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	
	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
	    switch (id) {
	    // The activity creates the dialog once for each id and reuses it afterwards. The current
	    // year, month, day, hour and minute are read only on the first open.
	    case DATE_DIALOG_ID:
	        dialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
	        break;
	    case TIME_DIALOG_ID:
	        dialog = new TimePickerDialog(this, mTimeSetListener, hour, minute, DateFormat.is24HourFormat(context));
	        break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
	
    /**
	 * save()
	 * Stores the new alarm in the database and schedules it
	 * @return void
	 */
	public void save() {
		// Default media file path, used when no sound could be looked up
		String filePath="/sdcard/abcdefghijklmnopqrstuvxyz/123.mp3";
		String repeatString = "";
		Cursor cursor = null;
		int id = 0;
		
		// soundType 0 means an alarm tone, 1 a music file and 2 silent. Silent stores an empty
		// path. If the needed cursor is empty, the default path above is kept.
		if (soundType==0 && alarmCursor!=null && alarmCursor.getCount()!=0) {
			music_column_index = alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			// soundChoice is a row index into the same cursor the picker list was filled from.
			// Both are sorted by title, so list position and cursor row match.
			alarmCursor.moveToPosition(soundChoice);
			filePath = alarmCursor.getString(music_column_index);
		}
		if (soundType==1 && musicCursor!=null && musicCursor.getCount()!=0) {
			music_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			musicCursor.moveToPosition(soundChoice);
			filePath = musicCursor.getString(music_column_index);
		}
		if (soundType==2) {
			filePath = "";
		}
		
		int repeat = repeatSpinner.getSelectedItemPosition();
		
		// Set the chosen alarm time
		cal.set(year, month, day, hour, minute, 0);
		// The type is stored as the spinner position, an index into the typeText array.
		long type = typeSpinner.getSelectedItemPosition();
		long time = cal.getTimeInMillis();

		if (repeat==0)
			repeatString = "1111111";
		else if (repeat==1)
			repeatString = "1111100";
		else if (repeat==2)
			repeatString = "1111111";
		else if (repeat==3) 
			repeatString = customRepeat[0]+""+customRepeat[1]+""+customRepeat[2]+""+customRepeat[3]+""+customRepeat[4]+""+customRepeat[5]+""+customRepeat[6];
		
		DBHandler db = new DBHandler(this);
		// repeat is stored as the spinner position alongside the mask, so rows 0 and 2 keep apart
		// even though their masks are equal.
		db.insert(titleText.getText().toString(), time, filePath, repeat, repeatString, type);
		
		// Reads back one row ordered by ID descending to get the ID of the alarm just inserted.
		// setAlarm is scheduled under that ID.
		cursor = db.select(null, "ID DESC", "1");
		if (cursor.moveToFirst()) {
			do {
				id = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.closeDB();
		
		AlarmHandler ah = new AlarmHandler(context);
		ah.setAlarm(time, id, true, repeatString, true);
		
		// mp may be null or never started, so any exception is ignored. The activity still closes.
		try {
			mp.stop();
		} catch (Exception e) {
		}
		finish();
	}
	/**
	 * onKeyDown()
	 * Handles input keys
	 * Back button fades the confirmation panel in or out
	 * @param int keyCode
	 * @param KeyEvent event
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
    		// Back does not leave the screen. It toggles the confirm panel, whose buttons save or
    		// finish. Other keys, or an exception, go to the default handling.
    		if(keyCode==KeyEvent.KEYCODE_BACK) {
    			fadeConfirm();
    			return true;
    		}
		} catch (Exception e) { }
		return super.onKeyDown(keyCode, event);
    }
}
