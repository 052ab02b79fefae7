/*
 * Runs a timer that periodically fetches current and forecast weather for the city stored under
 * "cityName", copies the fields into the private "weather" preferences file and broadcasts
 * "com.meltetor.myclock.weather.updated" so listeners can reload. onCreate reads the interval from
 * default preferences and schedules the task. onDestroy cancels it and restarts the service while
 * updates stay enabled. Each run holds a wake lock around the fetch, and string fields that come
 * back empty keep their previously stored values.
 */
package com.meltetor.myclock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WeatherService extends Service {
    /**
     * Tasks run on this timer's own thread, not the main thread; once cancelled in stop it cannot
     * schedule again, so a restarted instance gets a new Timer.
     */
    private Timer timer = new Timer();
    Context context;
    /**
     * Default preferences, read for the update interval and the city; fetched weather goes to the
     * separate "weather" file.
     */
    SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the anonymous TimerTask can reach the service for system services and
        // preferences.
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The first update runs five seconds after creation, then repeats every "weatherUpdate"
        // milliseconds; the default 10800000 is three hours. "0" turns updates off, so the
        // service then idles.
        if (!prefs.getString("weatherUpdate", "10800000").equals("0"))
            start(5 * 1000, Long.parseLong(prefs.getString("weatherUpdate", "10800000")));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
        // After the timer is cancelled, a new start creates a fresh instance whose onCreate
        // schedules again, unless updates are set to "0".
        if (!prefs.getString("weatherUpdate", "10800000").equals("0")) {
            startService(new Intent(this, WeatherService.class));
        }
    }

    /**
     * Schedules at a fixed rate, first after startTime ms, then every interval ms; a non-numeric
     * setting already fails in parseLong, and a negative interval makes the Timer throw.
     */
    private void start(long startTime, long interval) {
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {
                        updateWeather();
                    }

                    public void updateWeather() {
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        // A partial wake lock keeps the CPU running until the fetch completes; it
                        // is released after the broadcast, or after an update that failed.
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Weather");
                        wl.acquire();
                        try {

                        // Built from the "cityName" preference, empty when unset; cityFound picks
                        // which branch below writes the stored fields.
                        GoogleWeatherHandler gw = new GoogleWeatherHandler(prefs.getString("cityName", ""));
                        // Initiate Weather SharedPreferences:
                        SharedPreferences settings = context.getSharedPreferences("weather", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        if (gw.cityFound()) {
                        // Now Conditions:
                            WeatherCurrentCondition now = gw.getCurrentWeather();
                            // Empty fields are skipped, so the previously stored value stays
                            // instead of being blanked.
                            if (!now.getCondition().equals("")) {
                                editor.putString("nowCondition", now.getCondition());
                            }

                            if (!now.getIconURL().equals("")) {
                                // Keeps the icon file name minus a four-character extension, e.g.
                                // ".../images/sunny.gif" becomes "sunny"; a shorter name throws
                                // and the catch below drops the update.
                                String tempFile = new File(now.getIconURL()).getName();
                                tempFile = tempFile.substring(0, tempFile.length() - 4);
                                editor.putString("nowConditionImg", tempFile);
                            }

                            if (!(now.getTempFahrenheit() + "").equals("")) {
                                // Stored as decimal text, e.g. 72 becomes "72".
                                editor.putString("nowFTemp", now.getTempFahrenheit() + "");
                            }

                            if (!(now.getTempCelcius() + "").equals("")) {
                                editor.putString("nowCTemp", now.getTempCelcius() + "");
                            }


                            // Forecast Conditions:
                            ArrayList<WeatherForecastCondition> forecastList = gw.getForecastWeather();

                            // Keys carry the list index, so entry 0 writes "0-forecastCondition";
                            // slots past the list size keep older values.
                            for (int i = 0; i < forecastList.size(); i++) {
                                WeatherForecastCondition tempForecast = forecastList.get(i);
                                if (!tempForecast.getCondition().equals("")) {
                                    editor.putString(i + "-forecastCondition", tempForecast.getCondition());
                                }

                                if (!tempForecast.getIconURL().equals("")) {
                                    String tempFile = new File(tempForecast.getIconURL()).getName();
                                    tempFile = tempFile.substring(0, tempFile.length() - 4);
                                    editor.putString(i + "-forecastConditionImg", tempFile);
                                }

                                if (!tempForecast.getDayofWeek().equals("")) {
                                    editor.putString(i + "-forecastDay", tempForecast.getDayofWeek());
                                }

                                if (!(tempForecast.getTempMinCelsius() + "").equals("")) {
                                    editor.putString(i + "-forecastLow", tempForecast.getTempMinCelsius() + "");
                                }

                                if (!(tempForecast.getTempMaxCelsius() + "").equals("")) {
                                    editor.putString(i + "-forecastHigh", tempForecast.getTempMaxCelsius() + "");
                                }
                            }

                            // All fields are committed in one batch.
                            editor.commit();
                        } else if (!gw.cityFound()) {
                            // Unknown city: blanks the current conditions and forecast slots 0 to
                            // 3 so no previous city's values remain.
                            editor.putString("nowCondition", "");
                            editor.putString("nowConditionImg", "");
                            editor.putString("nowFTemp", "");
                            editor.putString("nowCTemp", "");
                            for (int i = 0; i < 4; i++) {
                                editor.putString(i + "-forecastCondition", "");
                                editor.putString(i + "-forecastConditionImg", "");
                                editor.putString(i + "-forecastDay","");
                                editor.putString(i + "-forecastLow", "");
                                editor.putString(i + "-forecastHigh", "");
                            }
                            editor.commit();
                        }

                        // Sent after the commit in either branch, so a receiver reading the
                        // "weather" preferences sees the new values; an exception earlier skips
                        // it.
                        Intent i = new Intent();
                        i.setAction("com.meltetor.myclock.weather.updated");
                        sendBroadcast(i);
                        } catch (RuntimeException e) {
                            // A failed update is dropped, so the timer lives on for the next one.
                        }

                        // Also reached after a caught RuntimeException, so the lock is not held
                        // past the run.
                        wl.release();
                    }

                }
                , startTime, interval);


    }

    private void stop() {
        if (timer != null) {
            try {
                // Discards scheduled runs; a run already in progress finishes.
                timer.cancel();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and runs only through startService.
        return null;
    }

}
