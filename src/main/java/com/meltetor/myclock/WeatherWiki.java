/*
 * Shows the weather_wiki layout and paints its background view with the theme color from default
 * preferences.
 */
package com.meltetor.myclock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

public class WeatherWiki extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_wiki);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Read as an int, so the setting must be stored as a color int; the parsed hex string is
        // only the default when none is stored.
        int themeColor = prefs.getInt("themeColors", Color.parseColor("#0097FF"));

        LinearLayout background = (LinearLayout) findViewById(R.id.background);
        background.setBackgroundColor(themeColor);
    }
}
