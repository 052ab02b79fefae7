package com.meltetor.myclock;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import host.WeatherFeed;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs against the feed's stand-in, reached through the JVM's HTTP proxy settings. */
public class WeatherTest extends AppTest {

    HttpServer feed;

    @Before
    public void startFeed() throws Exception {
        feed = WeatherFeed.start(new File("stubs/cities.tsv"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(feed.getAddress().getPort()));
    }

    @After
    public void stopFeed() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        feed.stop(0);
    }

    /** Opens the city dialog from the settings, types the city and presses Test. */
    Dialog testCity(String city) {
        AlarmPreferences settings = Robolectric.buildActivity(AlarmPreferences.class).setup().get();
        CityDialog preference = (CityDialog) settings.findPreference("cityName");
        tap(settings, preference);
        Dialog dialog = preference.getDialog();
        ((EditText) dialog.findViewById(R.id.city)).setText(city);
        dialog.findViewById(R.id.test).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static String shown(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void cityTestShowsTheTemperatureOrNoMatchAndOkStartsTheService() {
        assertEquals("Stockholm, 5\u00B0", shown(testCity("Stockholm")));
        assertEquals(app.getString(R.string.no_match), shown(testCity("Atlantis")));
        prefs().edit().putBoolean("useFahrenheit", true).commit();
        Dialog dialog = testCity("New York");
        assertEquals("New York, 68\u00B0", shown(dialog));

        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New York", prefs().getString("cityName", null));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WeatherService.class.getName(), service.getComponent().getClassName());
    }

    /** Creates the service and waits for its first update, which it runs after five seconds. */
    SharedPreferences update(String city) throws InterruptedException {
        prefs().edit().putString("cityName", city).commit();
        shadowOf(app).clearBroadcastIntents();
        ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class).create();
        await(this::updated, 10000);
        service.destroy();
        assertTrue(updated());
        return app.getSharedPreferences("weather", 0);
    }

    boolean updated() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.meltetor.myclock.weather.updated".equals(sent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void serviceStoresTheWeatherThatAWeatherAlarmShowsAndAnUnknownCityBlanksIt() throws Exception {
        SharedPreferences weather = update("Stockholm");
        assertEquals("Cloudy", weather.getString("nowCondition", null));
        assertEquals("cloudy", weather.getString("nowConditionImg", null));
        assertEquals("5", weather.getString("nowCTemp", null));
        assertEquals("41", weather.getString("nowFTemp", null));
        assertEquals("Wed", weather.getString("0-forecastDay", null));
        assertEquals("2", weather.getString("0-forecastLow", null));
        assertEquals("6", weather.getString("0-forecastHigh", null));
        assertEquals("snow", weather.getString("1-forecastConditionImg", null));

        AlarmAlert alert = ring("", 0, 3);
        assertEquals(R.drawable.cloudy, shadowOf(alert.image2.getBackground()).getCreatedFromResId());
        assertEquals("5\u00B0", ((TextView) alert.findViewById(R.id.temperatureText)).getText().toString());

        weather = update("Atlantis");
        assertEquals("", weather.getString("nowCondition", null));
        assertEquals("", weather.getString("nowCTemp", null));
        assertEquals("", weather.getString("0-forecastLow", null));
    }

    @Test
    public void fahrenheitForecastsAreStoredInCelsius() throws Exception {
        SharedPreferences weather = update("New York");
        assertEquals("20", weather.getString("nowCTemp", null));
        assertEquals("12", weather.getString("0-forecastLow", null));
        assertEquals("chance_of_rain", weather.getString("1-forecastConditionImg", null));
    }
}
