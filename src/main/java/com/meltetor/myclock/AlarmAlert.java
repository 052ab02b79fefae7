/*
 * Shows a full-screen alarm alert that wakes the device, plays a tone and vibrates, and lets the
 * user snooze or dismiss the alarm whose details arrive as intent extras. onCreate reads the
 * settings and starts the optional auto-snooze and volume ramp timers. It then picks an icon
 * (reminder, clock, or the weather cached in the "weather" preferences), calls playSound and
 * starts an animation chain whose end sets ready. The buttons, shake, volume keys and back key all
 * lead to snooze() or closeAlert(), and each snooze path first checks ready. snooze() stops the
 * sound and timers and schedules a task that rings again; closeAlert() updates the stored alarm,
 * then endAlarm() animates the views out until the outro finishes the activity. Timer tasks post
 * to Handlers so their work runs on the main thread.
 */
package com.meltetor.myclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One onClick and one onLongClick serve both buttons; they tell them apart by comparing the view
 * with the snooze and dismiss fields.
 */
public class AlarmAlert extends Activity implements View.OnClickListener, View.OnLongClickListener{
	
	LinearLayout alarmBottom, alarmUpper;
	LinearLayout buttonFrame;
	MyDigitalClockDots timeText;
	AbsoluteLayout alarmType;
	TextView descText, temperatureText;
	ImageView image1, image2;
	Button snooze, dismiss;
	SlidingDrawer drawer;
	
	AudioManager volumeControl;
	Vibrator vib;
	MediaPlayer mp;
	/**
	 * Set only when the icon intro animation ends or a snooze wait ends, and cleared by snooze and
	 * closeAlert. Snooze requests from the button, shake, back key, volume key and auto-snooze are
	 * ignored while it is false, so a second snooze cannot start during a snooze wait.
	 */
	boolean ready=false;
	/**
	 * Filled from the extras in onCreate; a repType of 0 marks a one-time alarm, which closeAlert
	 * deactivates instead of setting again.
	 */
	long playTime=0,type=0,startTime=0,repType=0;
	/**
	 * minLength is the auto-snooze delay in minutes, loaded by initAutoSnoozeTask; toneInTime is
	 * the length of the volume ramp in milliseconds.
	 */
	int minLength=0,id=0, toneInTime=0;
	Bundle addressBundle=null;
	String repDays = "1111111";
	boolean repeat=true;
	AlarmHandler ah;
	DBHandler dh;
	/**
	 * num1 to num4 hold the current math problem so the dialog's OK handler can check the answer.
	 * period is the ramp step in milliseconds and stays 0 when no ramp can run. alarmMaxVolume is
	 * the alarm stream volume read at start, which is the target of both the ramp and
	 * restoreVolume.
	 */
	int num1, num2, num3, num4, period=0, snoozeLength=9, alarmMaxVolume=0;
	SharedPreferences prefs;
	/**
	 * stopShaking ends the looping shakeIcon2 animation the next time it ends.
	 */
	boolean stopShaking, silentIfRingerIsOff=false, ringerOff=false;
	
	Animation intro, slideInTime, slideInDesc, slideOutTime, slideOutDesc, shakeIcon,
	shakeIcon2, shakeIcon2intro, fadeOut, outro, fadeIn;
	
	/**
	 * These are created with the activity on the main thread, so Runnables posted to them from
	 * Timer threads run on the main thread, where views and the activity may be touched.
	 */
	final Handler autoSnoozeHandler = new Handler(), toneHandler = new Handler(), 
	snoozeHandler = new Handler();
	/**
	 * A cancelled Timer accepts no further tasks, so snooze replaces these Timers with new ones
	 * before scheduling on them again.
	 */
	Timer autoSnoozeTimer=new Timer(),toneTimer= new Timer(),snoozeTimer= new Timer();
	/**
	 * Taken once in onCreate; setSunAndMoon reads its hour.
	 */
	Date now;
    /**
     * Both values are overwritten from the extras in onCreate.
     */
    String path="/sdcard/abcdefghijklmnopqrstuvxyz/123.mp3", desc ="ERROR";
	TimerTask autoSnoozeTask, toneTask, snoozeTask;
	PowerManager pm;
	/**
	 * wakeLock keeps the screen on while the alarm rings; snoozeWakeLock keeps only the CPU
	 * running through the snooze wait so the snooze task can fire.
	 */
	PowerManager.WakeLock wakeLock, snoozeWakeLock;
	KeyguardManager.KeyguardLock keyguardLock;
	ShakeListener mShaker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.alarm_alert);
			
			Log.i("AlarmAlert","START");
			
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, instead of only
            // keeping an already lit screen on.
            wakeLock = pm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.SCREEN_DIM_WAKE_LOCK, "AlarmAlert");
            
            snoozeWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmAlertSnooze");
            
            KeyguardManager keyguardManager = 
        		(KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            
            keyguardLock = keyguardManager.newKeyguardLock("AlarmAlert");
            
            // Takes the screen lock and disables the keyguard, so the alert appears over the lock
            // screen.
            setWakeLock(true);
            
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					   WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Keeps the screen on for as long as this window is visible, in addition to the wake
            // lock.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			
            now= new Date();
	    	ah = new AlarmHandler(this);
	    	dh = new DBHandler(this);
	    	
			volumeControl=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
			vib=(Vibrator)getSystemService(VIBRATOR_SERVICE);
	
			// The alarm's ID, description, start time, sound path, repeat data and type all come
			// from these extras.
			addressBundle=getIntent().getExtras();
	    	
			prefs=PreferenceManager.getDefaultSharedPreferences(this);
			
			int themeColor=prefs.getInt("themeColors",Color.parseColor("#0097FF"));
			
			// The preference is stored as a string; the default "9" gives 9 minutes, which snooze
			// turns into 540000 ms.
			snoozeLength=Integer.parseInt(prefs.getString("snoozeTime", "9"));
			
			Log.i("AlarmAlert","SNOOZE LENGTH SET");
			id = addressBundle.getInt("ID");
			desc = addressBundle.getString("desc");
			startTime = addressBundle.getLong("startTime");
			path = addressBundle.getString("path");
			repType = addressBundle.getLong("repType");
			repDays = addressBundle.getString("repDays");
			type = addressBundle.getLong("type");
			
			if(repType==0){
				repeat=false;
			}
			
			

			if (prefs.getBoolean("silentRingerOff", false) == true){
				silentIfRingerIsOff=true;
			}

			// The ringer volume is read only once, here. With silentRingerOff set, a ringer at
			// zero makes playSound skip the tone, but the vibration still runs.
			if (volumeControl.getStreamVolume(AudioManager.STREAM_RING) == 0) { ringerOff=true; }
			
			alarmMaxVolume=volumeControl.getStreamVolume(AudioManager.STREAM_ALARM);
	    	
			toneInTime=Integer.parseInt(prefs.getString("toneInTime", "60000"));
			
			// Example: a 60000 ms ramp and a starting alarm volume of 7 give a period of 60000/6 =
			// 10000 ms. The first raise runs at once (0 to 1), and six more steps reach 7 at 60000
			// ms. Below 2 the division is skipped and no ramp runs.
			if(alarmMaxVolume>=2){
				period = toneInTime/(alarmMaxVolume-1);				
			}
			
			Log.i("AlarmAlert","ALARM VOLUME SET");
			
			// The default "5" gives a 300000 ms delay. When the delay ends, the task snoozes only
			// if ready is true; otherwise nothing happens and the task is not rescheduled.
			if(prefs.getBoolean("autoSnooze", false)==true){
				initAutoSnoozeTask();
				autoSnoozeTimer.schedule(autoSnoozeTask,minLength*DateUtils.MINUTE_IN_MILLIS);
			}
			
			
			Log.i("AlarmAlert","AUTO SNOOZE CHECK");
			if(prefs.getBoolean("toneIn", false)==true){		
				initToneTask();
					
				if(alarmMaxVolume>=2){
					// The stream is muted before the first step, so the tone starts silent and
					// each run of toneTask raises it by one unit.
					muteVolume();
					toneTimer.schedule(toneTask,0,period);
				}
				
			}
			
			Log.i("AlarmAlert","TONE IN CHECK");
			
			Typeface kalinga = Typeface.createFromAsset(getAssets(),"fonts/KALINGA.TTF"), arialB = Typeface.createFromAsset(getAssets(),"fonts/ARIALBD.TTF");
	
			
			alarmUpper=(LinearLayout) findViewById(R.id.background);
			// The theme colour preference is applied to both halves of the screen.
			alarmUpper.setBackgroundColor(themeColor);
			
			alarmBottom=(LinearLayout) findViewById(R.id.content);
			alarmBottom.setBackgroundColor(themeColor);
			
			buttonFrame = (LinearLayout) findViewById(R.id.button_frame);	
			drawer = (SlidingDrawer) findViewById(R.id.drawer);
			timeText = (MyDigitalClockDots) findViewById(R.id.time);
			descText = (TextView) findViewById(R.id.desc);
			descText.setSelected(true);
			alarmType=(AbsoluteLayout) findViewById(R.id.alarmTypeImage);
			temperatureText = (TextView) findViewById(R.id.temperatureText);
			
			image1=(ImageView) findViewById(R.id.image1);
			image2=(ImageView) findViewById(R.id.image2);
			
			snooze=(Button) findViewById(R.id.snooze);
			dismiss=(Button) findViewById(R.id.dismiss);
			snooze.setOnClickListener(this);
			
			// In one-button mode the dismiss button is collapsed and gets no click listener, and a
			// long press on snooze dismisses instead.
			if(prefs.getBoolean("oneButton", false)==true){
				snooze.setOnLongClickListener(this);
				dismiss.setText("");
				dismiss.setHeight(0);
				dismiss.setBackgroundColor(Color.TRANSPARENT);
				
			}else{
			
				dismiss.setVisibility(View.VISIBLE);
				dismiss.setOnClickListener(this);
			
			}
				
			timeText.setTypeface(arialB);
			descText.setTypeface(kalinga);
			snooze.setTypeface(arialB);
			dismiss.setTypeface(arialB);
			
			intro = AnimationUtils.loadAnimation(this, R.anim.intro);
			slideInTime = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
			slideInDesc = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
			slideOutTime = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
			slideOutDesc = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
			shakeIcon = AnimationUtils.loadAnimation(this, R.anim.shake);
			shakeIcon2intro = AnimationUtils.loadAnimation(this, R.anim.dont_stop_intro);
			shakeIcon2 = AnimationUtils.loadAnimation(this, R.anim.dont_stop);
			fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			outro = AnimationUtils.loadAnimation(this, R.anim.outro);
			
			Log.i("AlarmAlert","ANIMATIONS PREPARED");
			

			
			// The description is shown upper-cased with its surrounding spaces trimmed.
			descText.setText(desc.toUpperCase().trim());
			Log.i("AlarmAlert","DESC SET");
			
			// Type 1 shows a reminder icon, type 2 a clock, and type 3 the weather cached in
			// preferences; any other type sets no icon.
			if(type==1){
				image1.setBackgroundResource(R.drawable.reminder);
			}else if(type==2){
					image1.setBackgroundResource(R.drawable.clock);
			}else if(type==3){
				
				// The conditions come from the private "weather" preferences, and both keys
				// default to an empty string.
				SharedPreferences settings = getSharedPreferences("weather", MODE_PRIVATE);
				String weather=settings.getString("nowConditionImg", "");
				String temperature;
				
				if(prefs.getBoolean("useFahrenheit", false)==false){
					temperature=settings.getString("nowCTemp", "");
				}else{
					temperature=settings.getString("nowFTemp", "");
				}
				
				// Partial conditions draw the sun or moon in image1 with an overlay in image2;
				// full conditions draw a single icon in image1. A code that matches no branch
				// shows the unknown icon.
				if(weather.equals("weather_partlycloudy-40")||weather.equals("partly_cloudy")||weather.equals("mostly_sunny")){
					setSunAndMoon();
					image2.setBackgroundResource(R.drawable.mostly_sunny);
				}else if(weather.equals("weather_mostlycloudy-40")||weather.equals("mostly_cloudy")){
					setSunAndMoon();
					image2.setBackgroundResource(R.drawable.mostly_cloudy);
				}else if(weather.equals("weather_thunderstorms-40")||weather.equals("thunderstorm")){
					image1.setBackgroundResource(R.drawable.thunderstorm);
				}else if(weather.equals("weather_scatteredthunderstorms-40")){
					setSunAndMoon();
					image2.setBackgroundResource(R.drawable.chance_thunderstorm);
				}else if(weather.equals("weather_scatteredshowers-40")||weather.equals("chance_of_rain")||weather.equals("showers")){
					setSunAndMoon();
					image2.setBackgroundResource(R.drawable.chance_rain);
				}else if(weather.equals("weather_rain-40")||weather.equals("rain")){
					image1.setBackgroundResource(R.drawable.rain);
				}else if(weather.equals("weather_drizzle-40")||weather.equals("drizzle")){
					image1.setBackgroundResource(R.drawable.drizzle);
				}else if(weather.equals("weather_windy-40")||weather.equals("windy")){
					image1.setBackgroundResource(R.drawable.windy);
				}else if(weather.equals("chance_of_snow")){
					setSunAndMoon();
					image2.setBackgroundResource(R.drawable.chance_snow);
				}else if(weather.equals("chance_of_storm")){
					setSunAndMoon();
					image2.setBackgroundResource(R.drawable.chance_storm);
				}else if(weather.equals("weather_cloudy-40")||weather.equals("weather_overcast-40")||weather.equals("cloudy")){
					setSunAndMoon();
					image2.setBackgroundResource(R.drawable.cloudy);
				}else if(weather.equals("weather_snow-40")||weather.equals("snow")){
					image1.setBackgroundResource(R.drawable.snow);
				}else if(weather.equals("weather_heavysnow-40")){
					image1.setBackgroundResource(R.drawable.snow_storm);
				}else if(weather.equals("weather_fog-40")||weather.equals("fog")){
					setSunAndMoon();
					image2.setBackgroundResource(R.drawable.fog);
				}else if(weather.equals("mist")){
					setSunAndMoon();
					image2.setBackgroundResource(R.drawable.mist);
				}else if(weather.equals("weather_dust-40")||weather.equals("dust")){
					image1.setBackgroundResource(R.drawable.dust);
				}else if(weather.equals("weather_haze-40")||weather.equals("haze")){
					setSunAndMoon();
					image2.setBackgroundResource(R.drawable.haze);
				}else if(weather.equals("weather_smoke-40")||weather.equals("smoke")){
					image1.setBackgroundResource(R.drawable.smoke);
				}else if(weather.equals("weather_icy-40")||weather.equals("icy")){
					image1.setBackgroundResource(R.drawable.icy);
				}else if(weather.equals("weather_rainsnow-40")||weather.equals("weather_sleet-40")||weather.equals("rain_snow")||weather.equals("sleet")){
					image1.setBackgroundResource(R.drawable.rainsnow);
				}else if(weather.equals("weather_heavyrain-40")||weather.equals("storm")){
					image1.setBackgroundResource(R.drawable.rainstorm);
				}else if(weather.equals("weather_snowflurries-40")||weather.equals("flurries")){
					image1.setBackgroundResource(R.drawable.flurries);
				}else if(weather.equals("weather_sunny-40")||weather.equals("sunny")){
					setSunAndMoon();
				}else{
					image1.setBackgroundResource(R.drawable.unknown);
				}
				
				// The temperature is shown with a degree sign only when a value is stored.
				if(!temperature.equals("")){
					temperatureText.setText(temperature+"°");
				}

				
			}
			
			Log.i("AlarmAlert","TYPE SET");
			
			playSound(); //Method for play the music
			
			
			Log.i("AlarmAlert","SOUND PLAYING");
			// Starts the entry chain. When intro ends, the time slides in; the start of that slide
			// shakes the icon and fades in the temperature, and its end slides in the description.
			// The end of the icon animation sets ready.
			alarmUpper.startAnimation(intro);
			
			Log.i("AlarmAlert","START ANIMATIONS");
			
			// These listeners are attached after the start call. That still works because the
			// animation runs on later frames of the main thread, after onCreate has returned.
			intro.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation arg0) {
					timeText.startAnimation(slideInTime);
					timeText.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
	
				@Override
				public void onAnimationStart(Animation arg0) {
				
				}
				
			});
			
			// Looping mode: after the one-time intro, shakeIcon2 restarts itself from its own end
			// until stopShaking is set.
			shakeIcon2intro.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation arg0) {
					ready=true;
					stopShaking=false;
					alarmType.startAnimation(shakeIcon2);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {	
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
			});
			
			shakeIcon2.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation arg0) {
					if(stopShaking==false){
						alarmType.startAnimation(shakeIcon2);
					}
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}

				@Override
				public void onAnimationStart(Animation arg0) {
					
				}
				
			});
			
			slideInTime.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation arg0) {
					descText.startAnimation(slideInDesc);
					descText.setVisibility(View.VISIBLE);					
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
					// The dontStopShaking preference chooses between the looping shake and the
					// one-time shake; either one sets ready when its first pass ends.
					if(prefs.getBoolean("dontStopShaking", false)==true){
						alarmType.startAnimation(shakeIcon2intro);
					}else{
						alarmType.startAnimation(shakeIcon);
					}
					alarmType.setVisibility(View.VISIBLE);
					temperatureText.startAnimation(fadeIn);
					temperatureText.setVisibility(View.VISIBLE);
				}
				
			});
			
			shakeIcon.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation arg0) {

					ready=true;
					
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
			});
			
			// Exit chain: the fade ends, the drawer plays the outro, and the end of the outro
			// finishes the activity.
			fadeOut.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation arg0) {
					drawer.startAnimation(outro);
					drawer.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
			});
			
			outro.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation arg0) {
					finish();
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
			});
			
			

			 // A shake counts only after ready is set. shakeFunc "0" dismisses directly, with no
			 // math problem; "1" snoozes; any other value does nothing.
			 if (prefs.getBoolean("shakeActive", false)==true) {
				 mShaker = new ShakeListener(this);
				 mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
					  public void onShake() {
						  if(prefs.getString("shakeFunc", "1").equals("0")){  
							  if(ready == true){ closeAlert(); }
						  }else if (prefs.getString("shakeFunc", "1").equals("1")){
							  if(ready==true){ snooze(); }
						  }
					  }
					});
				 
			 } 
			
	}

	
	@Override
	public void onDestroy(){
		super.onDestroy();
			// Stops the tone and the vibration before the timers and the player are torn down.
			stopSound();
			// The timers die with the screen, so no pending snooze, auto-snooze or tone-in step
			// starts anything on it later.
			autoSnoozeTimer.cancel();
			toneTimer.cancel();
			snoozeTimer.cancel();
			
			if(mp != null){
				mp.release();
			}
			// Releases both wake locks, and setWakeLock(false) also re-enables the keyguard.
			setSnoozeWakeLock(false);
			setWakeLock(false);	

			// Brings the alarm stream back to its starting level, because the ramp may have left
			// it muted or low.
			restoreVolume();	
	
	}
	
	void setSunAndMoon(){
		// Hours 6 through 18 count as day: at 18:59 getHours is 18, so the sun shows; at 19:00 and
		// at 5:59 the moon shows.
		if(18>=now.getHours() && now.getHours()>=6){
			image1.setBackgroundResource(R.drawable.sun);
		}else{
			image1.setBackgroundResource(R.drawable.moon);
		}
	}
	
	void muteVolume(){
		// The stream is stepped down one unit at a time until it reads zero, or until a step no
		// longer lowers it (some streams keep a minimum above zero). The flag suppresses the
		// feedback sound and vibration of each step.
		while (volumeControl.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
		      int before = volumeControl.getStreamVolume(AudioManager.STREAM_ALARM);
		      volumeControl.adjustStreamVolume(AudioManager.STREAM_ALARM,
		      AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		      if (volumeControl.getStreamVolume(AudioManager.STREAM_ALARM) == before) break;
		  }
	}
	void restoreVolume(){
		// As in muteVolume, a step that no longer raises the stream ends the loop.
		while(volumeControl.getStreamVolume(AudioManager.STREAM_ALARM) < alarmMaxVolume){
			int before = volumeControl.getStreamVolume(AudioManager.STREAM_ALARM);
			volumeControl.adjustStreamVolume(AudioManager.STREAM_ALARM,
		    AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			if (volumeControl.getStreamVolume(AudioManager.STREAM_ALARM) == before) break;
		}
	}
	
	/**
	 * Pairs the screen lock with the keyguard: on takes the lock and hides the keyguard, off
	 * releases the lock if it is held and restores the keyguard. Releasing a wake lock that is not
	 * held throws, which the isHeld check prevents.
	 */
	void setWakeLock(boolean on){
		if(on){
			wakeLock.acquire();
			setLockScreen(false);
		}else{
			if(wakeLock.isHeld()){
				wakeLock.release();
			}
			setLockScreen(true);
		}
	}
	
	/**
	 * onDestroy calls this whether or not a snooze is pending, so the lock is released only if it
	 * is held.
	 */
	void setSnoozeWakeLock(boolean on){
		if(on){
			snoozeWakeLock.acquire();
		}else{
			if(snoozeWakeLock.isHeld()){
				snoozeWakeLock.release();
			}
		}
	}
	
	/**
	 * Disabling the keyguard lets the alert show without unlocking; snooze re-enables it during
	 * the wait.
	 */
	void setLockScreen(boolean on){
		if(on){
			keyguardLock.reenableKeyguard();
		}else{
			keyguardLock.disableKeyguard();
		}		
	}
	
	//Play sound method
	void playSound(){
		// Sound falls back in order: the chosen file, then the system default alarm, then the
		// bundled raw tone. It plays only with a non-empty path, no phone call in progress, and
		// not when the user chose silence and the ringer volume is zero. The player of an earlier
		// ring, stopped by snooze, is released before a new one takes its place.
		if (mp != null) mp.release();
		// The stream and looping are set before any data source, so the tone repeats on the alarm
		// stream until stopSound.
		mp = new MediaPlayer();
	    mp.setAudioStreamType(AudioManager.STREAM_ALARM);
	    mp.setLooping(true);
		TelephonyManager tManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // During a call, or with an empty path, no tone plays, but the vibration below still
	    // starts.
	    if ((!path.equals("")) && (tManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
	    	// This condition is true unless silentIfRingerIsOff and ringerOff are both set.
	    	if((silentIfRingerIsOff==false)||(silentIfRingerIsOff==true&&ringerOff==false)){
				
	    		try{ 
		    		
	    			mp.setDataSource(path);
		    		mp.prepare();
		    		Log.i("AlarmAlert","SOUND PREPARED");
		    		
			    }catch(Exception e){
		    	
			    	try{
			    	
			    		mp.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			    		mp.prepare();
			    		Log.i("AlarmAlert","DEFAULT SOUND PREPARED");
			    	
			    	}catch(Exception e2){
			    		try{
			    	        mp.release();
			    	        // The failed player is dropped and a new one is built from the bundled
			    	        // tone. create returns it already prepared, so looping has to be set
			    	        // again on the new object.
			    	        mp = MediaPlayer.create(this, R.raw.alarm);
			    	        mp.setLooping(true); 
				    		Log.i("AlarmAlert","ERROR SOUND PREPARED");
	
			    		}catch(Exception e3){}
			    	}
		    	}
	    	
	    		mp.start();
	    	}
	    }
	    
			
			// The vibration runs whenever its preference is on, independent of the tone conditions
			// above.
			if(prefs.getBoolean("vibrator", true)){
	
				
					//Start without a delay, Vibrate for 1000 milliseconds, Sleep for 700 milliseconds
					long[] pattern = { 0, 1000, 700 };
					
					if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("softVibrator", false)==true){
						pattern = new long[] {0, 
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 7,
								10, 700
						};
					}
					// Repeat index 0 loops the whole pattern until stopSound calls vib.cancel. The
					// soft pattern is a run of 10 ms pulses with 7 ms gaps, ending in a 700 ms
					// pause.
					vib.vibrate(pattern, 0);
					Log.i("AlarmAlert","VIBRATION START");

				
			}
	    }
	void stopSound(){
		
		// The checks mirror the start conditions in playSound. The player is stopped but not
		// released, because the next playSound releases it.
		if(prefs.getBoolean("vibrator", true)==true){
			vib.cancel();
		}

		if(!path.equals("")){
			if(mp.isPlaying()==true){
				mp.stop();
			}
		}
	}
	
	/**
	 * A TimerTask can be scheduled only once, so a fresh task is built for every ramp. Each run
	 * posts one raise step to the main thread.
	 */
	void initToneTask(){
		toneTask = new TimerTask() {
		      @Override
		      public void run() {
		          toneHandler.post(new Runnable() {
	              public void run() {
	            			  volumeControl.adjustStreamVolume(AudioManager.STREAM_ALARM,
	            			  AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	            			  if(volumeControl.getStreamVolume(AudioManager.STREAM_ALARM)==alarmMaxVolume){
	            				  // Cancelling the Timer itself discards this repeating task once
	            				  // full volume is reached. A cancelled Timer cannot take new
	            				  // tasks, so snooze creates a fresh toneTimer before rescheduling.
	            				  toneTimer.cancel();
	            			  };
	            			  Log.i("AlarmAlert","HIGHER VOLUME");
		         
	              }
		          });
		      }
		};
		Log.i("AlarmAlert","TONE IN PREPARED");
	}
	
	
	void initAutoSnoozeTask(){
		// The preference is a string in minutes; initAutoSnoozeTask must run before scheduling,
		// because the delay is read from minLength.
		minLength=Integer.parseInt(prefs.getString("autoSnoozeTime", "5"));
		autoSnoozeTask = new TimerTask() {
		      @Override
		      public void run() {
		              autoSnoozeHandler.post(new Runnable() {
		            		  public void run() {
		            			  // Checked when the task runs, so an alert still in its intro
		            			  // animation is not snoozed.
		            			  if(ready==true){
		            				  snooze();
		            			  }
		         
		            		  }
		              });
		      }
		};
	}
	
	/**
	 * The partial wake lock is taken first so the CPU stays awake for the whole wait. ready is
	 * then cleared so no second snooze starts, and the sound, auto-snooze and ramp all stop.
	 */
	public void snooze(){
		
		setSnoozeWakeLock(true);
		ready=false;
		stopShaking=true;
		stopSound();
		autoSnoozeTimer.cancel();
		toneTimer.cancel();
		
		// An open drawer is closed so the screen returns to its resting layout during the wait.
		if(drawer.isOpened()){
			drawer.animateClose();
		}
		
		// The snooze task runs once and posts the re-ring to the main thread.
		snoozeTask = new TimerTask() {
		      @Override
		      public void run() {
		              snoozeHandler.post(new Runnable() {
		            		  public void run() {
		            			  
		            		  // Hides the keyguard again and sets ready directly, because the
		            		  // intro animation does not replay after a snooze.
		            		  setLockScreen(false);
		            			  
		            		  ready=true;
		            		  
		            		  // Auto-snooze and the ramp are rebuilt on new Timers, because the
		            		  // old ones were cancelled when the snooze began.
		            		  if(prefs.getBoolean("autoSnooze", false)==true){
									initAutoSnoozeTask();
									autoSnoozeTimer=new Timer();
									autoSnoozeTimer.schedule(autoSnoozeTask,minLength*DateUtils.MINUTE_IN_MILLIS);
							  }
		            		  if(prefs.getBoolean("toneIn", false)==true && alarmMaxVolume>=2){		
									initToneTask();
									muteVolume();
									toneTimer=new Timer();
									toneTimer.schedule(toneTask,0,period);	
									
							  }
		            		  // playSound releases the stopped player and starts a new one.
		            		  playSound();
		            		  if(prefs.getBoolean("dontStopShaking", false)==true){
		            			  alarmType.startAnimation(shakeIcon2intro);
		            		  }
		            		  // The partial lock is released once ringing resumes; wakeLock, held
		            		  // since onCreate, keeps the screen on.
		            		  setSnoozeWakeLock(false);
		            		  
		         
		            		  }
		              });
		      }
		};
		
		snoozeTimer=new Timer();
		// Example: a snoozeLength of 9 schedules the task 540000 ms from now.
		snoozeTimer.schedule(snoozeTask,snoozeLength*DateUtils.MINUTE_IN_MILLIS);
		
		// During the wait the keyguard returns and the alarm stream goes back to its starting
		// level.
		setLockScreen(true);
		restoreVolume();
		
		
   	}
	
	void closeAlert(){
		
		// Clearing ready and stopping the sound first means a shake or key press during the exit
		// animation cannot snooze.
		ready=false;
		stopShaking=true;
		stopSound();
		
		
		// For a one-time alarm, the stored row for this ID gets Active set to 0 and the alarm is
		// cancelled. A repeating alarm is cancelled and then set again through ah from startTime
		// and repDays.
		if(repType==0){
			ContentValues val = new ContentValues(1);
			val.put("Active", 0);
			dh.updateSelected(val,"ID=" + id);
			ah.cancelAlarm(id);
    	}else{
    		ah.cancelAlarm(id);
    		ah.setAlarm(startTime, id, true, repDays, false);
    	}

    	ah.setStatusAndLock();
		
		// Plays the exit animations; the outro's end finishes the activity.
		endAlarm();
		
    	
	}
	
	
	
	public void endAlarm(){
		// All three timers are cancelled so no snooze, auto-snooze or ramp step fires while the
		// views animate out.
		autoSnoozeTimer.cancel();
	    toneTimer.cancel();
		snoozeTimer.cancel();
		
		timeText.startAnimation(slideOutTime);
		timeText.setVisibility(View.INVISIBLE);
		
		descText.startAnimation(slideOutDesc);
		descText.setVisibility(View.INVISIBLE);
		
		// The views share the one fadeOut animation, whose end leads to the drawer outro and then
		// to finish.
		alarmType.startAnimation(fadeOut);
		alarmType.setVisibility(View.INVISIBLE);
		
		snooze.startAnimation(fadeOut);
		snooze.setVisibility(View.INVISIBLE);
		
		dismiss.startAnimation(fadeOut);
		dismiss.setVisibility(View.INVISIBLE);
		
		temperatureText.startAnimation(fadeOut);
		temperatureText.setVisibility(View.INVISIBLE);
		
		buttonFrame.startAnimation(fadeOut);
		buttonFrame.setVisibility(View.INVISIBLE);
		
	}
	
	//Method for Math Problem
	public void mathAlert(){
		// Each operand is a digit from 0 to 9. An easy answer falls between 0 and 81 and a hard
		// one between 0 and 162; for example, 3 * 4 + 5 * 6 expects 42.
		Random r = new Random();
		
		num1=r.nextInt(10);
		num2=r.nextInt(10);
		num3=r.nextInt(10);
		num4=r.nextInt(10);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		if(prefs.getBoolean("hardMath", false)==true){
			alert.setMessage(num1+" * " + num2 + " + " + num3 + " * " + num4);
		}else{
			alert.setMessage(num1+" * " + num2);
		}

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		// The phone input type brings up a numeric keypad.
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		
		alert.setView(input);
		
		

		// A correct answer dismisses the alarm. A wrong, empty or unparseable answer shows a new
		// dialog with fresh numbers, so the alarm keeps ringing until a problem is solved.
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  
			try{
	           String value = input.getText().toString();
		  
			  if(prefs.getBoolean("hardMath", false)==true){
				  if(((num1*num2)+(num3*num4))==Integer.parseInt(value.trim())){
					closeAlert();
				  }else{
					  mathAlert();
					  }
			  }else{
				  if((num1*num2)==Integer.parseInt(value.trim())){
					closeAlert();
				  }else{
					  mathAlert();
					  }
			  }
			
		  }catch(Exception e){
			  mathAlert();
		  }
		  }
		});

		// Cancel only closes the dialog, and the alarm keeps ringing.
		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		  // Canceled.
			}
		});

		alert.show();

	}

	public void onClick(View v) {
		// A snooze tap waits for ready; a dismiss tap does not check ready.
		if(v == snooze){
			if(ready==true){ snooze(); }
		}
		else if(v == dismiss){
			if(prefs.getBoolean("mathProblem", false)==true){
				mathAlert();
			}else{
				closeAlert();
			}
		}
		
	}
	
	/**
	 * Registered only in one-button mode, where a long press on snooze stands in for the hidden
	 * dismiss button.
	 */
	public boolean onLongClick(View v) {
		if (v == snooze) {
			if (prefs.getBoolean("mathProblem", false)==true) {
				mathAlert();
			} else {
				closeAlert();
			}
		}
		// Consumed, so the release of the long press does not also snooze.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Volume and back keys return true even when their features are off, so on this screen they
    // never change the volume or close the activity.
    boolean ret=true;
        switch(keyCode){
             case KeyEvent.KEYCODE_VOLUME_DOWN:
             case KeyEvent.KEYCODE_VOLUME_UP:
            	  if (prefs.getBoolean("volumeActive", false)==true) {
            		  // volumeFunc "0" dismisses, going through the math problem when that
            		  // preference is on; "1" snoozes once ready is set.
            		  if (prefs.getString("volumeFunc", "0").equals("0")) {
            			  if (prefs.getBoolean("mathProblem", false)==true)	{
            				  mathAlert();
            			  }else{ closeAlert(); }
            		  }else if (prefs.getString("volumeFunc", "0").equals("1")) {
            			  if (ready == true) { snooze(); }
            		  }
            	  }  
                  break;
             case KeyEvent.KEYCODE_BACK:
            	 // The back key snoozes only after ready is set and while snoozeBack, which
            	 // defaults to on, is enabled.
            	 if(ready==true && prefs.getBoolean("snoozeBack",true)==true){
            		 snooze();
            	 }
            	 break;
             // Every other key keeps its normal handling.
             default : ret=super.onKeyDown(keyCode, event);
        }
        return ret;
	}	
}
