/*
 * A preference dialog for the weather city. It shows the saved city name in an edit field, and its
 * test button looks the typed name up with GoogleWeatherHandler, then shows the matched city and
 * current temperature. On OK it saves the name and restarts WeatherService. The lookup runs on a
 * background thread and posts its result back through a Handler. onCreateDialogView sets the view
 * fields, so it must run before either click handler uses them.
 */
package com.meltetor.myclock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CityDialog extends DialogPreference implements DialogInterface.OnClickListener
{	
	private TextView 		text;
	private EditText 		city;
	private Button 			test;
    /**
     * Default shared preferences: the test button reads useFahrenheit from them, and OK writes
     * cityName and reads weatherUpdate.
     */
    SharedPreferences 		prefs;
    private Context 		context;
  	
    public CityDialog(Context c, AttributeSet attrs) 
	{
		super(c, attrs);
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		context = c;
	}
  	
    @Override
	protected View onCreateDialogView() 
	{
    	LinearLayout wrapper = (LinearLayout) ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.city_dialog, null);
    	
    	text 		= (TextView) 	wrapper.findViewById(R.id.text);
        city 		= (EditText) 	wrapper.findViewById(R.id.city);
        test 		= (Button) 		wrapper.findViewById(R.id.test);
        
        // Prefills the field with the stored name, or leaves it empty if none has been saved.
        city.setText(prefs.getString("cityName", ""));
                
        test.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lookup runs on its own thread, so the network stays off the UI thread. The
				// Handler is created on the UI thread, so the posted result may set the text view
				// directly.
				final Handler h = new Handler();
				final String name = city.getText().toString();
				new Thread(new Runnable() {
					@Override
					public void run() {
						final GoogleWeatherHandler gw = new GoogleWeatherHandler(name);
						h.post(new Runnable() {
						@Override
						public void run() {
						if (gw.cityFound())
				        {
				        	// The useFahrenheit preference picks which stored temperature is
				        	// shown; the text is the matched city, a comma and the number with a
				        	// degree sign, for example ", 21°" after the name.
				        	if (prefs.getBoolean("useFahrenheit", false))
				    			text.setText(gw.getCity() + ", " + gw.getCurrentWeather().getTempFahrenheit() + "\u00B0");
				    		else
				    			text.setText(gw.getCity() + ", " + gw.getCurrentWeather().getTempCelcius() + "\u00B0");
				        }
				        else
				        	text.setText(R.string.no_match);

						}
						});
					}
				}).start();
			}
		}); 
        
		return wrapper;
	}
    
    @Override
	public void onClick(DialogInterface dialog, int which) 
	{
    	if (which == DialogInterface.BUTTON_POSITIVE) 
		{
    		String cityName = city.getText().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cityName", cityName);
            // commit writes the name synchronously before the service is stopped and possibly
            // restarted below.
            editor.commit();
            
        	String weatherUpdateTime = prefs.getString("weatherUpdate", "10800000");
            
            context.stopService(new Intent(context, WeatherService.class));
            // The service restarts only when updates are enabled (interval not "0") and the new
            // name is non-empty, so clearing the name leaves the service stopped.
            if (!weatherUpdateTime.equals("0") && !"".equals(cityName))
            	context.startService(new Intent(context, WeatherService.class));
		}
	}   
}
