/*
 * Copies an alarm from the launching intent's extras into an edit screen and saves the result
 * through insert. onCreate reads the stored date, title, sound path, repeat type, custom days and
 * type into fields and widgets. It also queries MediaStore for music and alarm tones and builds
 * the sound dialogs. The picker and checkbox listeners then update the shared fields year to
 * minute, soundType, soundChoice and customRepeat. save() turns those fields into a time, a path
 * and a seven-character day string, writes them through DBHandler, reads back an id and schedules
 * it with AlarmHandler. The Back key toggles a fading confirm panel whose buttons either save or
 * leave without saving.
 */
package com.meltetor.myclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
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

public class CloneAlarm extends Activity {

	  /**
	   * Starts at the stored alarm time; save() sets its date and time fields from year to minute
	   * and reads the milliseconds back as the alarm time.
	   */
	  Calendar cal;
	  Context context;
	  Button dateButton, timeButton, soundButton;
	  EditText titleText;
	  Button confirm_save, confirm_dismiss;
	  AlertDialog soundChooserAlert, alarmAlert, musicAlert;
	  AlertDialog.Builder alarmBuilder, musicBuilder;
	  /**
	   * Picked date and time, with month zero-based as Calendar uses it; the picker listeners
	   * write them, and save() and onCreateDialog read them.
	   */
	  int year, month, day, hour, minute;
	  /**
	   * Number of checked custom days. It starts at 7 to match customRepeat and the checkboxes all
	   * starting checked, and each checkbox listener keeps it at one or more.
	   */
	  int customCount=7;
	  LinearLayout dismiss_panel, custom;
	  Animation dismiss_intro, dismiss_outro;

	  String[] repeatStrings, typeStrings;
	  AudioManager volumeControl;
	  
	  MediaPlayer mp;
	  Resources res;
	  LinearLayout header;
	  /**
	   * Cursors behind the music and alarm tone lists; their row positions line up with the dialog
	   * rows, soundChoice and the rows save() reads.
	   */
	  Cursor musicCursor, alarmCursor;
	  int music_column_index;
	  Boolean soundPlaying=false;
	  /**
	   * One flag per day, index 0 for the Monday box through 6 for Sunday; save() joins them into
	   * the day string, so {1,1,1,1,1,0,0} gives "1111100".
	   */
	  int[] customRepeat={1,1,1,1,1,1,1};
	  
	  CheckBox checkBoxMon, checkBoxTues, checkBoxWednes, checkBoxThurs, checkBoxFri, 
			   checkBoxSatur, checkBoxSun;
	  
	  
	  /**
	   * onCreate calls equals on the "sound" extra, so it must be non-null, and "repDays" needs at
	   * least seven characters when "repType" is 3.
	   */
	  Bundle addressBundle=null;
	    
	
	  /**
	   * Source of the chosen sound: 0 for an alarm tone row of alarmCursor, 1 for a music row of
	   * musicCursor, 2 for silent; save() picks the stored path by this value.
	   */
	  int soundType=0;
	  /**
	   * Row index into whichever cursor soundType selects.
	   */
	  int soundChoice=0;
	  /**
	   * Row picked in a tone list but not yet confirmed. OK takes the row marked in its own list,
	   * and cancelling keeps soundChoice unchanged.
	   */
	  int soundChoiceTemp=0;
	  
	  Spinner repeatSpinner, typeSpinner;
	  
	  /**
	   * Ids passed to showDialog and matched again in onCreateDialog.
	   */
	  static final int DATE_DIALOG_ID = 0;
	  static final int TIME_DIALOG_ID = 1;
	  
	  /**
	   * True while a confirm-panel fade runs; fadeConfirm starts no new fade until the running one
	   * ends.
	   */
	  boolean animationActive=false;
	  /**
	   * Whether the confirm panel counts as shown; it changes only when a fade ends.
	   */
	  boolean dismiss_show=false;
	  
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.add_edit_alarm);
	    // Volume keys on this screen adjust the alarm stream, which is the stream the tone
	    // previews play on.
	    setVolumeControlStream(AudioManager.STREAM_ALARM);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    res = getResources();
	    
	    addressBundle = this.getIntent().getExtras();  
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    int themeColor=prefs.getInt("themeColors", Color.parseColor("#0097FF"));
		
	    context=this;
	    
	    cal = Calendar.getInstance();
	    // The stored alarm time in milliseconds seeds the date and time fields read just below.
	    cal.setTimeInMillis(addressBundle.getLong("date"));
	    
	    year=cal.get(Calendar.YEAR);
	    month=cal.get(Calendar.MONTH);
	    day=cal.get(Calendar.DAY_OF_MONTH);
	    hour=cal.get(Calendar.HOUR_OF_DAY);
	    minute=cal.get(Calendar.MINUTE);
	    
	    volumeControl=(AudioManager)this.getSystemService(AUDIO_SERVICE);
	    header=(LinearLayout)findViewById(R.id.header);
	    LinearLayout background=(LinearLayout)findViewById(R.id.background);
	    background.setBackgroundColor(themeColor);
	    
	    //save button
	    ImageButton button = (ImageButton)findViewById(R.id.save);
	    button.setOnClickListener(saveAlarm);
	    
	    //title textbox
	    titleText=(EditText)findViewById(R.id.title);
	    titleText.setText(addressBundle.getString("title"));
	    
	    //date button
	    dateButton = (Button) findViewById(R.id.date);
	    repeatStrings=res.getStringArray(R.array.repeatText);
	    typeStrings=res.getStringArray(R.array.typeText);
	    
	    //set text on date Button
	    String mString;
	    // Month is zero-based, so it is shifted before padding: month 0 and day 5 give "01" and
	    // "05", and the button reads year-01-05.
	    if (month+1<10) mString="0"+(month+1);
	    else mString=""+(month+1);
	    
	    String dString;
	    if (day<10) dString="0"+day;
	    else dString=""+day;
	    
	    dateButton.setText(new StringBuilder()
    	.append(year).append("-")
    	.append(mString).append("-")
    	.append(dString));
	    
	    //date button listener
	    dateButton.setOnClickListener(chooseDate);
	    
	    //time button
	    timeButton = (Button) findViewById(R.id.time);
	    // 0 means 24-hour display with no suffix, 1 adds " AM" and 2 adds " PM".
	    int ampm=0;
	    
	    //set text on time button
	    String hString;
	    if (DateFormat.is24HourFormat(context)){
	      if (hour<10) hString="0"+hour;
	      else hString=""+hour;}
	    else{
	      int tempHour=hour;
	      // 12-hour display: hour 13 becomes 1 PM, 12 stays 12 PM, and hour 0 becomes 12, so
	      // midnight shows as "12 AM".
	      if (tempHour>12) tempHour=tempHour-12;
	      if (tempHour==0) tempHour=12;
	      if (hour>11) ampm=2;
	      else ampm=1;
	      
	      if (tempHour<10) hString="0"+tempHour;
	      else hString=""+tempHour;
	    }
	    // Worked cases: in 12-hour mode, hour 9 and minute 5 give "09:05 AM"; in 24-hour mode,
	    // hour 21 and minute 30 give "21:30".
	    if (minute<10) mString="0"+minute;
	    else mString=""+minute;
	    String alarmTime=new StringBuilder().append(hString).append(":").append(mString).toString();
	    if (ampm==1) alarmTime=alarmTime+" AM";
	    else if (ampm==2) alarmTime=alarmTime+" PM";
	    timeButton.setText(alarmTime);
	    
	    //time button listener
	    timeButton.setOnClickListener(chooseTime);
	    
	    //type spinner
	    typeSpinner = (Spinner) findViewById(R.id.type);
	    
	    //repeat spinner
	    repeatSpinner = (Spinner) findViewById(R.id.repeat);
	    
	    //sound button and sound choose dialog
	    soundButton=(Button)findViewById(R.id.sound);
    	
	    // DATA, the file path, is column 0 and TITLE is column 1 in both cursors; the preview
	    // listeners read the path as column 0 by position.
	    String [] proj={
	        MediaStore.Audio.Media.DATA,
	        MediaStore.Audio.Media.TITLE};
	    
    	// Music comes from external storage and alarm tones from internal storage, each sorted by
    	// title so list rows and cursor positions match. managedQuery ties the cursors to the
    	// activity's lifecycle.
    	musicCursor =  managedQuery( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
	              proj, 
	              MediaStore.Audio.Media.IS_MUSIC,
	              null,
	              MediaStore.Audio.Media.TITLE + " ASC"); 
    	
    	
    	alarmCursor =  managedQuery( MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 
	              proj, 
	              MediaStore.Audio.Media.IS_ALARM,
	              null,
	              MediaStore.Audio.Media.TITLE + " ASC");
	    
    	// Built before the tone dialogs exist, which works because its handler only reaches
    	// alarmAlert and musicAlert when a row is tapped.
    	initSoundChooserPicker();
	    soundButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	          soundChooserAlert.show();
	        }
	    });
	    
	    //initialize alarmtone lists
	    ArrayAdapter<CharSequence> adapter = 
	      new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    
	    //fill with custom tones
	    if (musicCursor!=null){
	    // Each title is added at the same index as its cursor position. A row whose path equals
	    // the stored sound marks that index as the music choice.
	    if (musicCursor.getCount()!=0)
	    for (int i = 0; i < musicCursor.getCount(); i++) {
          musicCursor.moveToPosition(i); 
          music_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
	      adapter.add(musicCursor.getString(music_column_index));
	      
          if (addressBundle.getString("sound").equals(musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)))){
	        soundChoice=i;
	        soundType=1;
	      }
	        
	    }
	    }
     
	    // -1 leaves no row marked, so the music list's OK keeps the current sound unless a row is
	    // tapped first.
	    if (soundType==1)
	    initMusicPicker(adapter,soundChoice);
	    else initMusicPicker(adapter,-1); 
	    
	    
	    // A fresh adapter is needed because the music dialog keeps the previous one.
	    adapter = 
	      new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item);
	    //fill with default tones
	    if (alarmCursor!=null)
	    if (alarmCursor.getCount()!=0)
	    for (int i = 0; i < alarmCursor.getCount(); i++) {
          alarmCursor.moveToPosition(i); 
	      music_column_index = alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
	      adapter.add(alarmCursor.getString(music_column_index));
	      
	      // This loop runs after the music loop, so a path found among the alarm tones sets
	      // soundType back to 0 and replaces soundChoice. With no match anywhere, both stay 0, so
	      // the first alarm tone is marked and shown.
	      if (addressBundle.getString("sound").equals(alarmCursor.getString(alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)))){
		        soundChoice=i;
		        soundType=0;
		   }

	    }
	    if (soundType==0)
	    initAlarmtonePicker(adapter,soundChoice);
	    else initAlarmtonePicker(adapter,-1); 
	    
	    //silent when no sound is stored
	    if (addressBundle.getString("sound").equals("")){
	      String[] tempSoundChooserArray = getResources().getStringArray(R.array.soundChooser);
	      soundButton.setText(tempSoundChooserArray[2]);
	      soundType=2;
	    }
	    else
	    if (soundType==0){
          // The cursor is moved to the chosen row before its title is put on the sound button.
          alarmCursor.moveToPosition(soundChoice); 
	      music_column_index = alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		  soundButton.setText(alarmCursor.getString(music_column_index));
	    }
	    else if (soundType==1){
	      musicCursor.moveToPosition(soundChoice); 
	      music_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		  soundButton.setText(musicCursor.getString(music_column_index));
	    }
	    
	    
	    adapter = 
	      new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Repeat choices come from the repeatText array. Position 3 is the custom option that both
	    // save() and the panel listener test for.
	    for (int i = 0; i < repeatStrings.length; i++) {
	      adapter.add(repeatStrings[i]);
	    }
	    
	    
	    custom=(LinearLayout)findViewById(R.id.custom);
	    
	    repeatSpinner.setAdapter(adapter);
	    // The listener is attached before the stored repeat type is selected below, so the
	    // restored type also decides whether the day panel is shown.
	    repeatSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { 
	          if (position==3) custom.setVisibility(LinearLayout.VISIBLE);
	            else custom.setVisibility(LinearLayout.GONE);
	        }
	        public void onNothingSelected(AdapterView<?> parent) {
	          // Do nothing.
	        }
	    });
	    
	    //restore variable
	    
	    repeatSpinner.setSelection(addressBundle.getInt("repType"));
	    //start of custom repeat
	    String repDays=addressBundle.getString("repDays");
	    
	    adapter = 
	      new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    for (int i = 0; i < typeStrings.length; i++) {
	      adapter.add(typeStrings[i]);
	    }
	    typeSpinner.setAdapter(adapter);
	    // The stored type index selects the matching typeText entry, and save() stores the
	    // selected position back.
	    typeSpinner.setSelection(addressBundle.getInt("type"));
	    
	    //custom repeat checkboxes
	    checkBoxMon = (CheckBox) findViewById(R.id.mon);  
	    // Checking a day sets its flag and raises the count. Unchecking the last checked day, when
	    // customCount is 1, rechecks the box so one day always stays set; otherwise the flag is
	    // cleared and the count drops. The six listeners below follow the same pattern for indexes
	    // 1 to 6.
	    checkBoxMon.setOnClickListener(new OnClickListener() {  
	        public void onClick(View v) {  
	          // Perform action on clicks  
	          if (checkBoxMon.isChecked()){
	        	customCount=customCount+1;
	        	customRepeat[0]=1;
	          }else  
	        	if (customCount==1) checkBoxMon.setChecked(true); 
	        	else{ 
	        	 customCount=customCount-1;
	             customRepeat[0]=0;
	        	}
	      }  
	    });
	    
	    checkBoxTues = (CheckBox) findViewById(R.id.tues);  
	    checkBoxTues.setOnClickListener(new OnClickListener() {  
	        public void onClick(View v) {  
	          // Perform action on clicks  
	        if (checkBoxTues.isChecked()){
	          customCount=customCount+1;
	          customRepeat[1]=1;
	        }else  
		      if (customCount==1) checkBoxTues.setChecked(true); 
		      else{ 
		        customCount=customCount-1;
		        customRepeat[1]=0;
		      }	        	  
	      }  
	    });

	    checkBoxWednes = (CheckBox) findViewById(R.id.wednes);  
	    checkBoxWednes.setOnClickListener(new OnClickListener() {  
	        public void onClick(View v) {  
	          // Perform action on clicks  
	        if (checkBoxWednes.isChecked()){
	          customCount=customCount+1;
	          customRepeat[2]=1;
	        }else  
		      if (customCount==1) checkBoxWednes.setChecked(true); 
		      else{ 
		        customCount=customCount-1;
		        customRepeat[2]=0;
		      }	        	  
	      }  
	    });
	    
	    checkBoxThurs = (CheckBox) findViewById(R.id.thurs);  
	    checkBoxThurs.setOnClickListener(new OnClickListener() {  
	        public void onClick(View v) {  
	          // Perform action on clicks  
	        if (checkBoxThurs.isChecked()){
	          customCount=customCount+1;
	          customRepeat[3]=1;
	        }else  
		      if (customCount==1) checkBoxThurs.setChecked(true); 
		      else{ 
		        customCount=customCount-1;
		        customRepeat[3]=0;
		      }	        	  
	      }  
	    });
	    
	    checkBoxFri = (CheckBox) findViewById(R.id.fri);  
	    checkBoxFri.setOnClickListener(new OnClickListener() {  
	        public void onClick(View v) {  
	          // Perform action on clicks  
	        if (checkBoxFri.isChecked()){
	          customCount=customCount+1;
	          customRepeat[4]=1;
	        }else  
		      if (customCount==1) checkBoxFri.setChecked(true); 
		      else{ 
		        customCount=customCount-1;
		        customRepeat[4]=0;
		      }	        	  
	      }  
	    });
	    
	    checkBoxSatur = (CheckBox) findViewById(R.id.satur);  
	    checkBoxSatur.setOnClickListener(new OnClickListener() {  
	        public void onClick(View v) {  
	          // Perform action on clicks  
	        if (checkBoxSatur.isChecked()){
	          customCount=customCount+1;
	          customRepeat[5]=1;
	        }else  
		      if (customCount==1) checkBoxSatur.setChecked(true); 
		      else{ 
		        customCount=customCount-1;
		        customRepeat[5]=0;
		      }	        	  
	      }  
	    });
	    
	    checkBoxSun = (CheckBox) findViewById(R.id.sun);  
	    checkBoxSun.setOnClickListener(new OnClickListener() {  
	        public void onClick(View v) {  
	          // Perform action on clicks  
	        if (checkBoxSun.isChecked()){
	          customCount=customCount+1;
	          customRepeat[6]=1;
	        }else  
		      if (customCount==1) checkBoxSun.setChecked(true); 
		      else{ 
		        customCount=customCount-1;
		        customRepeat[6]=0;
		      }	        	  
	      }  
	    });
	    
		// Restores the custom days from repDays, one character per day in customRepeat order. Each
		// "0" unchecks its box, clears its flag and lowers customCount, so "1010000" leaves two
		// days and a count of 2. setChecked does not fire click listeners, so the count is
		// adjusted here by hand.
		if (addressBundle.getInt("repType")==3){
		  if (repDays.substring(0, 1).equals("0")) {checkBoxMon.setChecked(false); customRepeat[0]=0; customCount--;}
		  if (repDays.substring(1, 2).equals("0")) {checkBoxTues.setChecked(false); customRepeat[1]=0; customCount--;}
		  if (repDays.substring(2, 3).equals("0")) {checkBoxWednes.setChecked(false); customRepeat[2]=0; customCount--;}
		  if (repDays.substring(3, 4).equals("0")) {checkBoxThurs.setChecked(false); customRepeat[3]=0; customCount--;}
		  if (repDays.substring(4, 5).equals("0")) {checkBoxFri.setChecked(false); customRepeat[4]=0; customCount--;}
		  if (repDays.substring(5, 6).equals("0")) {checkBoxSatur.setChecked(false); customRepeat[5]=0; customCount--;}
		  if (repDays.substring(6, 7).equals("0")) {checkBoxSun.setChecked(false); customRepeat[6]=0; customCount--;}
		}
		//end of custom repeat
		
		dismiss_panel=(LinearLayout)findViewById(R.id.confirm_panel);
		confirm_save=(Button)findViewById(R.id.confirm_save);
		confirm_dismiss=(Button)findViewById(R.id.confirm_dismiss);
		
		// Platform fades, reused for every show and hide of the confirm panel.
		dismiss_intro = AnimationUtils.loadAnimation(this,  android.R.anim.fade_in);
		dismiss_outro = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		
		if (dismiss_show)
			dismiss_panel.setVisibility(View.VISIBLE);
		
		// Visibility and dismiss_show change only when each fade ends, and animationActive covers
		// the time in between.
		dismiss_intro.setAnimationListener(new AnimationListener(){
			public void onAnimationEnd(Animation arg0) {
				dismiss_panel.setVisibility(View.VISIBLE);
				animationActive=false;
				dismiss_show=true;
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			public void onAnimationStart(Animation arg0) {
				animationActive=true;
			}
		});
		
		dismiss_outro.setAnimationListener(new AnimationListener(){
			public void onAnimationEnd(Animation arg0) {
				dismiss_panel.setVisibility(View.INVISIBLE);
				animationActive=false;
				dismiss_show=false;
			}
			public void onAnimationRepeat(Animation arg0) {
				
			}
			public void onAnimationStart(Animation arg0) {
				animationActive=true;
			}
		});
		
		// The confirm panel's save runs the same path as the save icon; dismiss finishes without
		// writing anything.
		confirm_save.setOnClickListener(saveAlarm);
		confirm_dismiss.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
	  }
	  
	  // date and time picker listeners
	  private OnDateSetListener mDateSetListener =
	        new OnDateSetListener() {
	                // Stores the picked date in the fields that save() and the date dialog read.
	                // The button text uses the same padding as in onCreate.
	                public void onDateSet(DatePicker view, int y,int m, int d) {
	                	year=y;
	                	month=m;
	                	day=d;

	                	String mString;
	             	    if (m+1<10) mString="0"+(m+1);
	             	    else mString=""+(m+1);
	             	    
	             	    String dString;
	             	    if (d<10) dString="0"+d;
	             	    else dString=""+d;
	                	
	                	dateButton.setText(new StringBuilder()
	                    .append(y).append("-")
	                    .append(mString).append("-")
	                    .append(dString));
	                }
	        };
	        
	        
	  private TimePickerDialog.OnTimeSetListener mTimeSetListener =
	        new TimePickerDialog.OnTimeSetListener() {
	                // Stores the picked time and rebuilds the button text the same way onCreate
	                // does; in 12-hour mode, hour 0 and minute 0 read "12:00 AM".
	                public void onTimeSet(TimePicker view, int h, int m) {
	                	hour=h;
	                	minute=m;

	             	    String hString;
	             	    int ampm=0;
	                	if (DateFormat.is24HourFormat(context)){
			             	if (h<10) hString="0"+h;
			        	    else hString=""+h;
	                	}else{
	                      int tempHour=h;
	                      // Same 12-hour rule as in onCreate: 13 to 23 show as 1 to 11 PM, 12 as
	                      // 12 PM, and 0 as 12 AM.
	                      if (tempHour>12) tempHour=tempHour-12;
	                      if (tempHour==0) tempHour=12;
	                      if (h>11) ampm=2;
	                      else ampm=1;
			             	 
			              if (tempHour<10) hString="0"+tempHour;
			              else hString=""+tempHour;                		
	                	}
	                	
	             	    String mString;
	             	    if (m<10) mString="0"+m;
	             	    else mString=""+m;
	             	    String alarmTime=new StringBuilder().append(hString).append(":").append(mString).toString();
	            	    if (ampm==1) alarmTime=alarmTime+" AM";
	            	    else if (ampm==2) alarmTime=alarmTime+" PM";
	            	    timeButton.setText(alarmTime);
	                }
	        };
	        
	 /**
	  * Open the managed dialogs that onCreateDialog builds.
	  */
	 private OnClickListener chooseDate=new OnClickListener() {
	        public void onClick(View v) {
	          showDialog(DATE_DIALOG_ID);
	        }
	 };
	 private OnClickListener chooseTime=new OnClickListener() {
	        public void onClick(View v) {
	          showDialog(TIME_DIALOG_ID);
	        }
	 };	        
	 /**
	  * Shared by the save icon and the confirm panel's save button.
	  */
	 private OnClickListener saveAlarm=new OnClickListener() {
	        public void onClick(View v) {
	          save();
	        }
	 };	
	 
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // No items are added here; returning true lets the menu be shown.
	    return true;
	  }	  

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    // Item id 1 saves like the save button does; returning false leaves any other item to
	    // default handling.
	    switch (item.getItemId()) {
	        case 1:
	          save();
	        return true;
	    }
	    return false;
	  }	  
	  
	  /**
	   * Fades the panel out when it is shown and in when it is hidden. It does nothing while a
	   * fade is still running, so repeated Back presses cannot stack animations.
	   */
	  void fadeConfirm(){
		  if (dismiss_show && !animationActive)
			  dismiss_panel.startAnimation(dismiss_outro);
		  else if (!dismiss_show && !animationActive)
			  dismiss_panel.startAnimation(dismiss_intro);
	  }
	  
	  void initSoundChooserPicker(){
		    // Rows by index: 0 opens the alarm tone list and 1 the music list. Any other row picks
		    // silent, using the label at index 2 of the same array.
		    final CharSequence[] tempSoundChooserArray = res.getStringArray(R.array.soundChooser);
    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setItems(tempSoundChooserArray, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		            if (item == 0) {
		            	alarmAlert.show();
		            }else if(item == 1){
	                    // A null or empty music cursor has no rows to pick from, so a short toast
	                    // is shown instead of the dialog.
	                    if (musicCursor!=null){
	                	if(musicCursor.getCount()>0)
	                		musicAlert.show();
	                    else{
	                      Toast toast = Toast.makeText(context, res.getString(R.string.none), Toast.LENGTH_SHORT);
	                      toast.show();
	                     }}
	                    else{
                           Toast toast = Toast.makeText(context, res.getString(R.string.none), Toast.LENGTH_SHORT);
                           toast.show();		            		
		            	}
	              }else{ 
			          String[] tempSoundChooserArray = getResources().getStringArray(R.array.soundChooser);
			          soundButton.setText(tempSoundChooserArray[2]);
			          // Silent takes effect at once, and save() then stores an empty path.
			          soundType=2;
	              }
		        }
		    }); 
		    soundChooserAlert=builder.create();		  
	  }
	  
	  /**
	   * markedID is the row to pre-check, or -1 for none. Taps only preview a tone; OK commits the
	   * choice.
	   */
	  void initAlarmtonePicker(ArrayAdapter<CharSequence> adapter,int markedID){
  		    alarmBuilder = new AlertDialog.Builder(this);
	        alarmBuilder.setSingleChoiceItems(adapter, markedID, 
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	              // Each tap stops and releases the previous preview and plays the tapped row on a
	              // new looping player.
	              soundChoiceTemp=item;
	              stopSound();
	              if (mp!=null) mp.release();
	              mp=new MediaPlayer();
	              mp.setAudioStreamType(AudioManager.STREAM_ALARM);
	              mp.setLooping(true);
	              // With a null or empty cursor the path stays empty, and playSound falls back to
	              // other sources when setting or preparing it fails.
	              String path="";
                  if (alarmCursor!=null){
	              if (alarmCursor.getCount()!=0){
	                alarmCursor.moveToPosition(item); 
	                path=alarmCursor.getString(0);	        
	              }}
	              playSound(path);  
	            }
	        });
	        alarmBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                stopSound();
                // With no row marked, as when the stored sound is music, OK keeps it.
                if (((AlertDialog) dialog).getListView().getCheckedItemPosition()<0) return;
                soundType=0;
	            // Only OK copies the row marked in this list into soundChoice and sets the type.
	            // Cancel just stops playback.
	            soundChoice=((AlertDialog) dialog).getListView().getCheckedItemPosition();
	          	// The title goes on the button, and save() later reads the path from the same row.
	          	alarmCursor.moveToPosition(soundChoice); 
	            music_column_index = alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
	      	    soundButton.setText(alarmCursor.getString(music_column_index));	         
              }
	        });
	        // Cancelling only stops the preview, so soundChoice and soundType keep their values.
	        alarmBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	              stopSound(); 
	            }
	        });
		    alarmAlert=alarmBuilder.create();
	  }
	  
	  /**
	   * Follows the same flow as initAlarmtonePicker but over musicCursor, and sets soundType to 1
	   * on OK.
	   */
	  void initMusicPicker(ArrayAdapter<CharSequence> adapter,int markedID){
		    musicBuilder = new AlertDialog.Builder(this);
	        musicBuilder.setSingleChoiceItems(adapter, markedID, 
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	              stopSound();
	              if (mp!=null) mp.release();
	              soundChoiceTemp=item;	              
	              mp=new MediaPlayer();
	              mp.setAudioStreamType(AudioManager.STREAM_ALARM);
	              mp.setLooping(true);
                  String path="";
                  if (musicCursor!=null){
	              if (musicCursor.getCount()!=0){
	                musicCursor.moveToPosition(item); 
	                path=musicCursor.getString(0);	        
                  }}
	              playSound(path);  
	            }
	        });
		    musicBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                stopSound();
                // With no row marked in the music list, OK keeps the sound chosen before.
                if (((AlertDialog) dialog).getListView().getCheckedItemPosition()<0) return;
                soundType=1;
	            soundChoice=((AlertDialog) dialog).getListView().getCheckedItemPosition();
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
		    musicAlert=musicBuilder.create();
	  }
	  
	  /**
	   * A preview still playing, as when the screen is left while it plays, stops with the screen,
	   * and its player is released.
	   */
	  @Override
	  protected void onDestroy() {
	    super.onDestroy();
	    if (mp!=null) mp.release();
	  }
	  
	  /**
	   * Exceptions are swallowed, so this may be called when mp is null, released or never
	   * started.
	   */
	  void stopSound(){
	    try{
	      mp.stop();
	     }catch (Exception e){}
	  }
	  
	  /**
	   * Tries the given path first, then the platform's default alarm ringtone, then the bundled
	   * alarm resource. The last one is built by MediaPlayer.create, which returns a prepared
	   * player, so looping is set again on it. mp.start runs after whichever step got through.
	   */
	  void playSound(String path){
        try {
          mp.setDataSource(path);
          mp.prepare();
        } catch (Exception e) {

          try{
            mp.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            mp.prepare();
           }catch (Exception ee){
             try{
               mp.release();
               mp=MediaPlayer.create(this, R.raw.alarm);
               mp.setLooping(true);
              }catch (Exception eee){}
            }
          }  
	     mp.start();	        
	  }
	  
	  @Override
	  protected Dialog onCreateDialog(int id) {
	         Dialog dialog = null;
	         switch(id) {
	         case DATE_DIALOG_ID:
	             dialog = new DatePickerDialog(
	                    this,
	                    mDateSetListener,
	                    year, month, day);
	             break;
	         case TIME_DIALOG_ID:
	             dialog = new TimePickerDialog(
	                    this,
	                    mTimeSetListener,
	                    hour, minute,
	                    DateFormat.is24HourFormat(context));
	            break;
	         }
	         return dialog;
	  }
	  
	  
	  /**
	   * Turns the shared fields into a record and schedules it. The row is inserted before its id
	   * is read back, and that id is then passed to setAlarm.
	   */
	  public void save(){
		    String path="/sdcard/abcdefghijklmnopqrstuvxyz/123.mp3";  
		    // soundChoice indexes the cursor that soundType selects, and the DATA column gives the
		    // stored file path; silent stores an empty string.
		    if (soundType==0){
	          music_column_index = alarmCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
	          alarmCursor.moveToPosition(soundChoice); 
	          path=alarmCursor.getString(music_column_index);
	        }
	      if (soundType==1){
	        music_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
	        musicCursor.moveToPosition(soundChoice); 
	        path=musicCursor.getString(music_column_index);
	      }
	      if (soundType==2) path="";
	      
	      int repeat=repeatSpinner.getSelectedItemPosition();
	      // Seconds are set to 0 so the alarm starts on the picked minute.
	      cal.set(year, month, day, hour, minute, 0);
	      String repeatString="";
	      long type=typeSpinner.getSelectedItemPosition();
	      long time=cal.getTimeInMillis(); 
	      int id=0;
	      // Day strings use customRepeat order, one flag per day. Positions 0 and 2 give all seven
	      // days, 1 gives the first five, 3 joins the checkbox flags, and any other position
	      // stores an empty string.
	      if (repeat==0) repeatString="1111111";
	      else if (repeat==1) repeatString="1111100";
	      else if (repeat==2) repeatString="1111111";
	      else if (repeat==3){
	        repeatString=customRepeat[0]+""+customRepeat[1]+""+customRepeat[2]+""+customRepeat[3]+""+customRepeat[4]+""+customRepeat[5]+""+customRepeat[6];
	      }
	      
	      // The edited values go through insert; nothing here updates the record the extras came
	      // from.
	      DBHandler dh=new DBHandler(this);
	      dh.insert(titleText.getText().toString(),
	                    time,
	                    path, 
	                    repeat, 
	                    repeatString, 
	                    type
	      	  );
	      
	      // Rows are requested in descending ID order with "1" as the last argument. The loop
	      // keeps column 0 of the last row read, and id stays 0 if no row comes back.
	      Cursor cursor=dh.select(null, "ID DESC", "1");
	      if (cursor.moveToFirst())
	          do
	            id=cursor.getInt(0);
	          while(cursor.moveToNext());	    
	      cursor.close();
	      dh.closeDB();
	      // Schedules the alarm with the new row's id, the alarm time and the day string.
	      AlarmHandler ah=new AlarmHandler(context);
	      ah.setAlarm(time,id,true,repeatString,true);
	      
	      // Stops any preview left playing; the catch absorbs the case where mp is still null.
	      try{
	        mp.stop();
	      }catch (Exception e){}
	      finish();
	  }
	  
	  /**
	   * Back shows or hides the confirm panel instead of leaving. Other keys, or an exception
	   * thrown inside fadeConfirm, fall through to the default handling.
	   */
	  public boolean onKeyDown(int keyCode, KeyEvent msg) {
		    if (keyCode == KeyEvent.KEYCODE_BACK)
		    	try {
		    		fadeConfirm();
		    		return true;	
		    	} catch (Exception e) {}
		    	return super.onKeyDown(keyCode, msg);
		  }

}
