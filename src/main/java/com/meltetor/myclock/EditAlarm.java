/*
 * Edits one stored alarm. onCreate fills the form from the launching intent's extras: date, title,
 * sound path, repeat type, repeat-day mask, type and id. save writes the form back to the database
 * row with that id and sets the alarm again. Date and time live in the year-to-minute fields,
 * which the two picker dialogs set and save reads. The chosen sound lives in soundType and
 * soundChoice, set by the picker dialogs' OK buttons, and tapping a picker row previews it through
 * the shared MediaPlayer mp, which stopSound and playSound drive. Back toggles a fading confirm
 * panel that offers save or discard instead of leaving at once.
 */
package com.meltetor.myclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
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
import android.view.WindowManager.LayoutParams;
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

public class EditAlarm extends Activity {
	Resources res;
	Button dateButton;
	Button timeButton;
	Button soundButton;
	Button confirm_save;
	Button confirm_dismiss;
	LinearLayout dismiss_panel;
	LinearLayout header;
	LinearLayout custom;
	EditText titleText;
	Spinner repeatSpinner;
	Spinner typeSpinner;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog to build the date or time dialog.
	 */
	static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
    CheckBox checkBoxMon;
    CheckBox checkBoxTues;
    CheckBox checkBoxWednes;
    CheckBox checkBoxThurs;
    CheckBox checkBoxFri;
    CheckBox checkBoxSatur;
    CheckBox checkBoxSun;
    AlertDialog alarmAlert;
	AlertDialog musicAlert;
	AlertDialog soundChooserAlert;
	AudioManager volumeControl;
	Cursor musicCursor;
	Cursor alarmCursor;
	Animation dismiss_intro;
	Animation dismiss_outro;
	AlertDialog.Builder alarmBuilder;
	AlertDialog.Builder musicBuilder;
    String [] repeatStrings;
    String [] typeStrings;
    /**
     * Scratch column index, set again before each cursor read; its value carries nothing from one
     * method to the next.
     */
    int music_column_index;
    /**
     * Date and time of the alarm as edited, with month zero-based as in Calendar; the picker
     * listeners set them and save builds the stored time from them.
     */
    int year;
	int month;
	int day;
	int hour;
	int minute;
	/**
	 * Number of ticked weekday boxes. It starts at 7 to match customRepeat's all-ones start, and
	 * the box listeners and the repDays load keep it equal to the count of ones.
	 */
	int customCount = 7;
	Calendar cal;
	MediaPlayer mp;
	SharedPreferences prefs;
	Context context;
	Boolean soundPlaying = false;
	/**
	 * Custom repeat flags, Monday at index 0 through Sunday at 6, with 1 for a ticked day; save
	 * joins them into the seven-digit mask.
	 */
	int [] customRepeat = {1,1,1,1,1,1,1};
    Bundle addressBundle = null;
    int ringtoneType = 0;
    int ringtoneID = 0;
    /**
     * Source of the chosen sound: 0 is an alarm tone from alarmCursor, 1 is music from
     * musicCursor, and 2 is no sound, stored as an empty path.
     */
    int soundType = 0;
    /**
     * Row of the chosen sound in the cursor that soundType names.
     */
    int soundChoice = 0;
    /**
     * The row tapped in a picker is held here. OK takes the row marked in its own list, so
     * cancelling keeps the earlier choice.
     */
    int soundChoiceTemp = 0;
    /**
     * True while a fade of the confirm panel runs; fadeConfirm ignores Back then, so two fades
     * never overlap.
     */
    boolean animationActive = false;
	/**
	 * Whether the confirm panel counts as shown; it flips only when a fade ends.
	 */
	boolean dismiss_show = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_edit_alarm);
        // The hardware volume keys then change the alarm stream, the same stream the previews play
        // on.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        // Keeps the keyboard hidden on entry even though the title field can take focus.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	res = getResources();
    	// Every read below expects the extras to hold date, title, sound, repType, repDays, type
    	// and id.
    	addressBundle = getIntent().getExtras();
    	
    	//Set theme
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Theme colour saved in preferences, or the parsed default when none was stored.
        int themeColor = prefs.getInt("themeColors",Color.parseColor( "#0097FF" ));
        
        context = this;
        cal = Calendar.getInstance();
    	// Splits the stored alarm time into the fields that the pickers and save share.
    	cal.setTimeInMillis(addressBundle.getLong("date"));
    	year = cal.get(Calendar.YEAR);
	    month = cal.get(Calendar.MONTH);
	    day = cal.get(Calendar.DAY_OF_MONTH);
	    hour = cal.get(Calendar.HOUR_OF_DAY);
	    minute = cal.get(Calendar.MINUTE);
	    volumeControl = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    header = (LinearLayout) findViewById(R.id.header);
	    LinearLayout background = (LinearLayout) findViewById(R.id.background);
	    background.setBackgroundColor(themeColor);
        ImageButton saveButton = (ImageButton)findViewById(R.id.save);
        saveButton.setOnClickListener(saveAlarm);
        titleText = (EditText)findViewById(R.id.title);
        titleText.setText(addressBundle.getString("title"));
        dateButton = (Button)findViewById(R.id.date);
        repeatStrings = res.getStringArray(R.array.repeatText);
        typeStrings = res.getStringArray(R.array.typeText);
      //make all numbers 2-digits
        String mString;
  	// Calendar months run 0 to 11, so one is added for display: month 2 shows as 03 and month 10
  	// as 11.
  	if ((month+1)<10)
  		mString = "0"+(month+1);
  	else
  		mString = ""+(month+1);
  	String dString;
  	if (day<10)
  		dString = "0"+day;
  	else
  		dString = ""+day;
        dateButton.setText(year+"-"+mString+"-"+dString);
        dateButton.setOnClickListener(chooseDate);
        timeButton = (Button)findViewById(R.id.time);
        
    	String hString; 
        int ampm = 0;
        // The time text follows the device's 24-hour setting; in 24-hour mode hour 7 with minute 5
        // shows as 07:05.
        if (DateFormat.is24HourFormat(context)){
        	if (hour<10)
        		hString = "0"+hour;
        	else
        		hString = ""+hour;
        } else {
        	// 12-hour display: hour 13 shows as "01 PM", hour 12 as "12 PM", hour 9 as "09 AM" and
        	// hour 0 as "12 AM". The AM/PM suffix follows the original hour, not tempHour.
        	int tempHour = hour;
    		ampm = 1;
    		if (tempHour>12)
    			tempHour = tempHour - 12;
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
    	String alarmTime = hString+":"+mString;
    	if (ampm==1)
    		alarmTime = alarmTime+" AM";
    	else if (ampm==2)
    		alarmTime = alarmTime+" PM";
    	
        timeButton.setText(alarmTime);
        timeButton.setOnClickListener(chooseTime);
        
        typeSpinner = (Spinner)findViewById(R.id.type);
        repeatSpinner = (Spinner)findViewById(R.id.repeat);
        soundButton = (Button)findViewById(R.id.sound);
        // DATA comes first in the projection, so column 0 of either cursor is the file path that
        // the preview listeners read, and TITLE fills the picker lists.
        String[] proj = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE};
        // Music comes from external storage and alarm tones from internal storage, both sorted by
        // title; managedQuery ties both cursors to this activity's lifecycle.
        musicCursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
	                MediaStore.Audio.Media.IS_MUSIC, null, MediaStore.Audio.Media.TITLE + " ASC");
        alarmCursor = managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, proj,
                MediaStore.Audio.Media.IS_ALARM, null, MediaStore.Audio.Media.TITLE + " ASC");
        // Built before the lists so the sound button has a dialog to show; the alarm and music
        // dialogs it opens are built below.
        initSoundChooserPicker();
        soundButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                soundChooserAlert.show();
                    }
        });
        ArrayAdapter<CharSequence> stringAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_dropdown_item);
        stringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Fills the music list and looks for the row whose file path equals the saved sound; a
        // match sets soundType to 1 and soundChoice to that row.
        if (musicCursor!=null&&musicCursor.getCount()!=0)
        for (int position=0;position<musicCursor.getCount();position++){
        musicCursor.moveToPosition(position);
        
        music_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        stringAdapter.add(musicCursor.getString(music_column_index));
        if (addressBundle.getString("sound").equals(musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)))){
        	soundChoice = position;
        	soundType = 1;
        }
        
        }
    	// A marked index of -1 leaves no row checked, so the music list marks a row only when the
    	// saved sound was found among the music.
    	if (soundType==1)
    		initMusicPicker(stringAdapter,soundChoice);
    	else
    		initMusicPicker(stringAdapter,-1);
            
            stringAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_dropdown_item);
            // The alarm-tone loop runs second, so a match here overrides soundType and
            // soundChoice. If a non-empty saved path matches neither list, soundType keeps its
            // start value 0 and soundChoice stays 0, so the first alarm tone is marked and named
            // on the button.
            if (alarmCursor!=null&&alarmCursor.getCount()!=0)
            for (int position=0;position<alarmCursor.getCount();position++){
	            alarmCursor.moveToPosition(position);
	            music_column_index = alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
	            stringAdapter.add(alarmCursor.getString(music_column_index));
	            //Mark saved option
	            if (addressBundle.getString("sound").equals(alarmCursor.getString(alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)))){
	            	soundChoice = position;
	            	soundType = 0;
	            }
            }
        if (soundType==0)
        	initAlarmtonePicker(stringAdapter,soundChoice);
        else
        	initAlarmtonePicker(stringAdapter,-1);
        //If none is selected do not mark string
        if (addressBundle.getString("sound").equals("")){
        	soundButton.setText(getResources().getStringArray(R.array.soundChooser)[2]);
        	soundType = 2;
        }
        else
        if (soundType==0){
        // Shows the matched row's title; this reads the cursor at soundChoice, so the alarm-tone
        // cursor needs at least one row in this branch.
        alarmCursor.moveToPosition(soundChoice);
        music_column_index = alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        soundButton.setText(alarmCursor.getString(music_column_index));
        }
        else if (soundType==1){
        musicCursor.moveToPosition(soundChoice);
        music_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        soundButton.setText(musicCursor.getString(music_column_index)); 
        }
        // Repeat choices from the repeatText array; position 3 is the custom-days choice that save
        // turns into customRepeat's mask.
        stringAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item);
        stringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int position=0;position<repeatStrings.length;position++)
        stringAdapter.add(repeatStrings[position]);
        custom = (LinearLayout)findViewById(R.id.custom);
        repeatSpinner.setAdapter(stringAdapter);
        // The weekday boxes are shown only for position 3 and removed from the layout for the
        // fixed patterns.
        repeatSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
         public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        	 if (position==3)
        		 custom.setVisibility(View.VISIBLE); 
        	 else
        		 custom.setVisibility(View.GONE);
         }
         public void onNothingSelected(AdapterView<?> parent) {}
        });
       
        // Restores the saved repeat type; the listener above decides the custom panel's visibility
        // from the selected position.
        repeatSpinner.setSelection(addressBundle.getInt("repType"));
        String repDays = addressBundle.getString("repDays");
        stringAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item);
        stringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int position=0;position<typeStrings.length;position++)
        stringAdapter.add(typeStrings[position]);
        typeSpinner.setAdapter(stringAdapter);
        typeSpinner.setSelection(addressBundle.getInt("type"));
        // Each weekday box keeps customCount and customRepeat in step. Unticking the last ticked
        // box ticks it again, so the custom mask never becomes all zeros: with only Friday ticked,
        // unticking Friday leaves customCount at 1 and customRepeat[4] at 1.
        checkBoxMon = (CheckBox) findViewById(R.id.mon);
        checkBoxMon.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                  if(checkBoxMon.isChecked()) {
                        customCount++;
	                    customRepeat[0] = 1;
                        }
                  else {
                	  if (customCount==1)
                		  checkBoxMon.setChecked(true);
                	  else {
	                        customCount--;
	                        customRepeat[0] = 0;
                        	}
                        }
                  }
        		});
        checkBoxTues = (CheckBox) findViewById(R.id.tues);
        checkBoxTues.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 if(checkBoxTues.isChecked()) {
                       customCount++;
	                   customRepeat[1] = 1;
                       }
                 else {
                	 if (customCount==1)
               		  	checkBoxTues.setChecked(true);
               	  	else {
	                       customCount--;
	                       customRepeat[1] = 0;
                    	}
                       }
                 }
        		});
        checkBoxWednes = (CheckBox) findViewById(R.id.wednes);
        checkBoxWednes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 if(checkBoxWednes.isChecked()) {
                       customCount++;
	                   customRepeat[2] = 1;
                       }
                 else {
                	 if (customCount==1)
                		  	checkBoxWednes.setChecked(true);
	                 else {
	                       customCount--;
	                       customRepeat[2] = 0;
                    	}
                     }
                 }
        		});
        checkBoxThurs = (CheckBox) findViewById(R.id.thurs);
        checkBoxThurs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 if(checkBoxThurs.isChecked()) {
                    	customCount++;
	                    customRepeat[3] = 1;
                       }
                 else {
                	 if (customCount==1)
               		  	checkBoxThurs.setChecked(true);
	                 else {
	                       customCount--;
	                       customRepeat[3] = 0;
                    	}
                 }
              }
        	});
        checkBoxFri = (CheckBox) findViewById(R.id.fri);
        checkBoxFri.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 if(checkBoxFri.isChecked()) {
                      customCount++;
	                  customRepeat[4] = 1;
                      }
                 else {
                	 if (customCount==1)
               		  	checkBoxFri.setChecked(true);
	                 else {
	                      customCount--;
	                      customRepeat[4] = 0;
                     }
                 }
                 }
        		});
        checkBoxSatur = (CheckBox) findViewById(R.id.satur);
        checkBoxSatur.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 if(checkBoxSatur.isChecked()) {
                       customCount++;
	                   customRepeat[5] = 1;
                       }
                 else {
                	 if (customCount==1)
                		  	checkBoxSatur.setChecked(true);
	                 else {
	                       customCount--;
	                       customRepeat[5] = 0;
                     }
                 }
                 }
        		});
        checkBoxSun = (CheckBox) findViewById(R.id.sun);
        checkBoxSun.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 if(checkBoxSun.isChecked()) {
                       customCount++;
	                   customRepeat[6] = 1;
                       }
                 else {
                	 if (customCount==1)
                		  	checkBoxSun.setChecked(true);
	                 else {
	                       customCount--;
	                       customRepeat[6] = 0;
                     }
                 }
                 }
        		});
        
        // For a saved custom repeat, repDays holds seven 0 or 1 characters in Monday-to-Sunday
        // order; each 0 unticks its box and lowers customCount from 7. For example repDays 1010100
        // leaves Monday, Wednesday and Friday ticked and customCount at 3. Other repeat types keep
        // all seven days ticked.
        if (addressBundle.getInt("repType")==3){
  	      if (repDays.substring(0,1).equals("0")){
  	    	  checkBoxMon.setChecked(false);
  	    	  customRepeat[0] = 0;
  	    	  customCount--;
  	      }
  	      if (repDays.substring(1,2).equals("0")){
  	    	  checkBoxTues.setChecked(false);
	          customRepeat[1] = 0;
	          customCount--;
  	      }
  	      if (repDays.substring(2,3).equals("0")){
  	    	  checkBoxWednes.setChecked(false);
	          customRepeat[2] = 0;
	          customCount--;
  	      }
	      if (repDays.substring(3,4).equals("0")){
  	    	  checkBoxThurs.setChecked(false);
	          customRepeat[3] = 0;
	          customCount--;
  	      }
	      if (repDays.substring(4,5).equals("0")){
  	    	  checkBoxFri.setChecked(false);
	          customRepeat[4] = 0;
	          customCount--;
  	      }
	      if (repDays.substring(5,6).equals("0")){
  	    	  checkBoxSatur.setChecked(false);
	          customRepeat[5] = 0;
	          customCount--;
  	      }
	      if (repDays.substring(6,7).equals("0")){
  	    	  checkBoxSun.setChecked(false);
	          customRepeat[6] = 0;
	          customCount--;
  	      }
        }
        dismiss_panel = (LinearLayout)findViewById(R.id.confirm_panel);
        confirm_save = (Button)findViewById(R.id.confirm_save);
        confirm_dismiss = (Button)findViewById(R.id.confirm_dismiss);
        dismiss_intro = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        dismiss_outro = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        // dismiss_show starts false, so on a new screen the panel keeps its layout visibility.
        if (dismiss_show)
        	dismiss_panel.setVisibility(View.VISIBLE);
        // The intro fade marks the panel shown only when it ends, so the next Back press after
        // that starts the outro.
        dismiss_intro.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
			animationActive = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
			dismiss_panel.setVisibility(View.VISIBLE);
			animationActive = false;
			dismiss_show = true;
			}
		});
        
        // The outro hides the panel with INVISIBLE, so it keeps its space in the layout.
        dismiss_outro.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
			animationActive = true;
			
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
			dismiss_panel.setVisibility(View.INVISIBLE);
			animationActive = false;
			dismiss_show = false;
			}
		});
        
        // The confirm panel's save takes the same path as the header save button.
        confirm_save.setOnClickListener(saveAlarm);

        // Discard leaves without writing anything to the database.
        confirm_dismiss.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        	
        	finish();
                    }
        });
	}
	/**
	 * Returns true with no items added; onOptionsItemSelected below saves for an item id of 1 and
	 * reports any other id as not handled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 1:
			save();
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	/**
	 * Toggles the confirm panel: fades it out when shown and in when hidden. A press during a
	 * running fade does nothing, because both branches need animationActive to be false.
	 */
	void fadeConfirm(){
		if (dismiss_show&&animationActive==false) {
			dismiss_panel.startAnimation(dismiss_outro);	
		} else if (dismiss_show==false&&animationActive==false) {
			dismiss_panel.startAnimation(dismiss_intro);
		}
	}
	/**
	 * Opens the date dialog through showDialog; onCreateDialog builds it from the current fields
	 * the first time, and the activity reuses that dialog after that.
	 */
	private OnClickListener chooseDate = new OnClickListener() {
        public void onClick(View v) {
        	showDialog(DATE_DIALOG_ID);
        }
	};
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            // Stores the picked date and shows it as year-month-day with a two-digit month and
            // day; m 0 with d 9 gives -01-09.
            public void onDateSet(DatePicker view, int y,
                                  int m, int d) {
            	
            	year = y;
		    	month = m;
		    	day = d;
            	String mString;
            	if ((m+1)<10)
            		mString = "0"+(m+1);
            	else
            		mString = ""+(m+1);
            	String dString;
            	if (d<10)
            		dString = "0"+d;
            	else
            		dString = ""+d;
            	dateButton.setText(y+"-"+mString+"-"+dString);
            }
        };
	
    private OnClickListener chooseTime = new OnClickListener() {
        public void onClick(View v) {
        	showDialog(TIME_DIALOG_ID);
       
        }
	};
    
    
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            // Same formatting as in onCreate: with a 12-hour device setting, h 0 with m 30 gives
            // 12:30 AM and h 12 gives 12:30 PM.
            public void onTimeSet(TimePicker view, int h, int m) {
            	hour = h;
                minute = m;
                String hString;
            	int ampm = 0;
                if (DateFormat.is24HourFormat(context)){
                	if (h<10)
                		hString = "0"+h;
                	else
                		hString = ""+h;
                } else {
                	int tempHour = h;
            		ampm = 1;
            		if (tempHour>12)
            			tempHour = tempHour - 12;
            		if (tempHour==0)
            			tempHour = 12;
            		if (h>11)
            			ampm = 2;
                	if (tempHour<10)
                		hString = "0"+tempHour;
                	else
                		hString = ""+tempHour;
                }
                String mString;
                if (m<10)
            		mString = "0"+m;
            	else
            		mString = ""+m;
            	String alarmTime = hString+":"+mString;
            	if (ampm==1)
            		alarmTime = alarmTime+" AM";
            	else if (ampm==2)
            		alarmTime = alarmTime+" PM";
            	
                timeButton.setText(alarmTime);
            }
        };
	
    /**
     * Builds the three-way chooser from the soundChooser array: item 0 opens the alarm-tone list,
     * item 1 opens the music list, and item 2 sets no sound.
     */
    void initSoundChooserPicker(){
    	String [] tempSoundChooserArray = res.getStringArray(R.array.soundChooser);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(tempSoundChooserArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	if (item==0)
            		alarmAlert.show();
            	else if (item==1){
            		// The music list opens only when the music cursor has rows; otherwise a short
            		// toast with the none string appears.
            		if (musicCursor!=null&&musicCursor.getCount()>0)
            			musicAlert.show();
            		else {
            			Toast toast = Toast.makeText(context,res.getString(R.string.none), Toast.LENGTH_SHORT);
            			toast.show();
            		}
            	} else {
            		soundButton.setText(getResources().getStringArray(R.array.soundChooser)[2]);
            		soundType = 2;
            	}
                    }
        });
        soundChooserAlert = builder.create();
    }
    /**
     * Builds the alarm-tone list dialog with markedID checked, or no row for -1. Tapping a row
     * previews it, OK adopts the checked row, and cancelling only stops the preview.
     */
    void initAlarmtonePicker(ArrayAdapter<CharSequence> adapter, int markedID){
    	alarmBuilder = new AlertDialog.Builder(this);
        alarmBuilder.setSingleChoiceItems(adapter, markedID, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int item) {
        	 soundChoiceTemp = item;
         	stopSound();
        	 // A new player is needed for each preview, because setDataSource cannot be called
        	 // again on a used player. The old one is released.
        	 if (mp != null) mp.release();
        	 mp = new MediaPlayer();
        	 mp.setAudioStreamType(AudioManager.STREAM_ALARM);
        	 mp.setLooping(true);
        	 
        	 String path = "";
        	 
    		 // An empty cursor leaves the path empty, and playSound then falls back to a default
    		 // tone.
    		 if (alarmCursor!=null&&alarmCursor.getCount()!=0){
    			 alarmCursor.moveToPosition(item);
    			 path = alarmCursor.getString(0);
    		 }
    		              			
        	 playSound(path);
         }
        });
        alarmBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	 stopSound();
            	 // With no row marked, as when the stored sound is music, OK keeps it.
            	 if (((AlertDialog) dialog).getListView().getCheckedItemPosition() < 0) return;
            	 soundType = 0;
            	 // The row marked in this list, whichever row the music picker had last.
            	 soundChoice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            	 // The button shows the chosen tone's title; save later reads the file path from
            	 // the same row.
            	 alarmCursor.moveToPosition(soundChoice);
		         music_column_index = alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		         soundButton.setText(alarmCursor.getString(music_column_index));
            }
        });
        // Cancelling by Back or by an outside tap stops the preview and leaves soundType and
        // soundChoice as they were.
        alarmBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
        		stopSound();
        	}
		});
        alarmAlert = alarmBuilder.create();
    }
    
    /**
     * Works like initAlarmtonePicker but over the music cursor, and its OK sets soundType to 1
     * instead of 0.
     */
    void initMusicPicker(ArrayAdapter<CharSequence> adapter, int markedID){
    	musicBuilder = new AlertDialog.Builder(this);
    	musicBuilder.setSingleChoiceItems(adapter, markedID, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int item) {
        	 // The playing preview is stopped and its player released before a new player is made,
        	 // since each preview calls setDataSource on a fresh player.
        	 stopSound();
        	 if (mp != null) mp.release();
        	 soundChoiceTemp = item;
        	 mp = new MediaPlayer();
        	 mp.setAudioStreamType(AudioManager.STREAM_ALARM);
        	 mp.setLooping(true);
        	 String path = "";
        	 
    		 if (musicCursor!=null&&musicCursor.getCount()!=0){
    			 musicCursor.moveToPosition(item);
    			 path = musicCursor.getString(0);
    		 }
    		              			
        	 playSound(path);
      	 }
        });
        musicBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	stopSound();
           	 	// With no row marked in the music list, OK keeps the sound chosen before.
           	 	if (((AlertDialog) dialog).getListView().getCheckedItemPosition() < 0) return;
           	 	soundType = 1;
           	 	soundChoice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
           	 	musicCursor.moveToPosition(soundChoice);
		        music_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		        soundButton.setText(musicCursor.getString(music_column_index));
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
     * A preview still playing stops with the screen, and its player is released.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mp != null) mp.release();
    }
    /**
     * Stops a running preview. A null player, or one in a state that cannot stop, throws, and the
     * exception is swallowed, so callers may call this before any preview or twice in a row.
     */
    void stopSound(){
    	try {
    		mp.stop();
    	}
    	catch (Exception ex) {
    		//Already on stopped state exception thrown
    	}
    }
    /**
     * Expects mp to be a new idle player. It tries the given path, then the device's default alarm
     * URI, then the bundled raw alarm sound. MediaPlayer.create returns that last player already
     * prepared, so only looping is set again before start plays whichever source succeeded.
     */
    void playSound(String path){
    	try {
			mp.setDataSource(path);
			mp.prepare();
        } catch (Exception ex1) {
        	try {
            	mp.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            	mp.prepare();
            } catch (Exception ex2) {
            	try {
	            	mp.release();
	            	mp = MediaPlayer.create(this, R.raw.alarm);
	                mp.setLooping(true);
            	} catch (Exception ex3) {
				} 
           }
        }
        mp.start();
    }
	/**
	 * showDialog calls this only for an id not yet created, so the date and time dialogs open at
	 * the field values from their first showing.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
                        mDateSetListener,
                        year, month, day);
        case TIME_DIALOG_ID:
            return new TimePickerDialog(this,
                    mTimeSetListener,hour,minute,DateFormat.is24HourFormat(context));
        }
        return null;
    }
	
	   /**
	    * Writes the form back to the alarm row, sets the alarm again when the conditions below
	    * hold, and closes the screen.
	    */
	   public void save() {
		   String path = "/sdcard/abcdefghijklmnopqrstuvxyz/123.mp3";
	
		   // The sound path comes from the DATA column of the chosen row; with soundType 2 the
		   // stored path is empty.
		   if (soundType==0) {
			   music_column_index = alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			   alarmCursor.moveToPosition(soundChoice);
			   path = alarmCursor.getString(music_column_index);
		   } 
		   if (soundType==1) {
			   music_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			   musicCursor.moveToPosition(soundChoice);
			   path = musicCursor.getString(music_column_index);
		   }
		   if (soundType==2)
			   path = "";
		   //Get saved date and time from date and time picker
	       int repeat = repeatSpinner.getSelectedItemPosition();
	       // Seconds are set to zero, so the alarm time falls on the chosen minute.
	       cal.set(year, month, day, hour, minute, 0);
	       // Stays empty only for a repeat position outside 0 to 3; positions 0 and 2 give
	       // 1111111, and 1 gives 1111100, Monday to Friday.
	       String repeatString = "";
	       long type = typeSpinner.getSelectedItemPosition();
	       long time = cal.getTimeInMillis();
	       int id = addressBundle.getInt("id");
	       //Build the repeat day mask
	       if (repeat==0)
	    	   repeatString = "1111111";
	       else if (repeat == 1)
	    	   repeatString = "1111100";
	       else if (repeat == 2)
	    	   repeatString = "1111111";
	       else if (repeat == 3){
	    	   // The custom mask joins the seven flags Monday first, so ticking Monday, Wednesday
	    	   // and Friday gives 1010100.
	    	   repeatString = ""+customRepeat[0]+customRepeat[1]+customRepeat[2]+customRepeat[3]+customRepeat[4]+customRepeat[5]+customRepeat[6];
	       }
	       //Update options to database
	       DBHandler dh = new DBHandler(this);
	       // Arrange the new content values
	       ContentValues val = new ContentValues(6);
	       // With autoOnEdit on, the row is also switched on by putting 1 in Active; otherwise
	       // Active is left unchanged.
	       if(prefs.getBoolean("autoOnEdit",false)){
	    	   val = new ContentValues(7);
	    	   val.put("Active", 1);
	       }
	       val.put("Title", titleText.getText().toString());
	       val.put("Time", time);
	   	   val.put("Sound", path);
	   	   val.put("RepType", repeat);
	   	   val.put("RepDays", repeatString);
	   	   val.put("Type", type);
	       // Save changes
	   	   dh.updateSelected(val, "ID="+id);
	   	   //Cancel previous alarm and set new alarm if active
	   	   Cursor cursor = dh.select("ID="+id, null, "1");
		   cursor.moveToPosition(0);
		   AlarmHandler ah = new AlarmHandler(context);
	   	   // When column 7 of the row holds 1, or autoOnEdit is on, the old alarm for this id is
	   	   // cancelled first and then set again from the new time and mask.
	   	   if (cursor.getLong(7)==1||prefs.getBoolean("autoOnEdit",false)){
	   		   ah.cancelAlarm(id);
	    	   ah.setAlarm(time, id, true, repeatString, true);
	   	   }
	   	   cursor.close();
	   	   dh.closeDB();
	   	   // Any preview still set up is stopped before the screen closes.
	   	   try {
	   		   stopSound();
	   	   } catch (Exception e) {
	   	   }
	   	   finish();
	   }
	   @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
		   // Back shows or hides the confirm panel instead of leaving; if fadeConfirm throws, the
		   // press falls through to the default handling.
		   if (keyCode == KeyEvent.KEYCODE_BACK) {
			        	try{
			   		fadeConfirm();
			        	return true;
			        	}catch(Exception e){}
			        }
		    return super.onKeyDown(keyCode, event);
		    }
	   
	   /**
	    * Shared by the header save button and the confirm panel's save button.
	    */
	   private OnClickListener saveAlarm = new OnClickListener() {

	        public void onClick(View v) {
	        	save();
	         }
		};
	
}
