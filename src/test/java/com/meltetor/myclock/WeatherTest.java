/*
 * Checks the weather lookup and WeatherService against an HTTP server on a free local port. The
 * cases are the city dialog's Test button, saving a city, the values the service stores, a weather
 * alarm showing them, and the service with updates off or with a reply missing most fields.
 * Setting http.proxyHost and http.proxyPort sends the app's plain HTTP requests to that server,
 * whatever host they name. Lookups answer from other threads, so results are waited for with
 * await, and the server and proxy settings are removed after each test.
 */
package com.meltetor.myclock;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import host.WeatherFeed;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs against the feed's stand-in, reached through the JVM's HTTP proxy settings. */
public class WeatherTest extends AppTest {

    HttpServer feed;

    @Before
    public void startFeed() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        // JUnit runs this @Before after host() in AppTest.
        feed = WeatherFeed.start(new File("stubs/cities.tsv"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(feed.getAddress().getPort()));
    }

    @After
    public void stopFeed() {
        // The proxy properties are shared by the whole JVM, so they are cleared to keep later
        // tests off the stopped server.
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
        // Idling runs what the click posts right away; the lookup's answer may arrive later from
        // another thread.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    /** What the Test button shows once the lookup has answered. */
    String shown(Dialog dialog) throws InterruptedException {
        // The R.string.city placeholder stays until the lookup answers. await allows ten seconds,
        // and the current text is returned either way.
        await(() -> !text(dialog).equals(app.getString(R.string.city)), 10000);
        return text(dialog);
    }

    /** Puts a feed that answers as given in the stand-in's place. */
    void feed(HttpHandler answer) throws IOException {
        feed.stop(0);
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/ig/api", answer);
        feed.start();
        System.setProperty("http.proxyPort", String.valueOf(feed.getAddress().getPort()));
    }

    @Test
    public void cityTestLeavesTheScreenFreeWhileTheFeedAnswers() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        feed(exchange -> {
            try {
                // The handler holds its reply for up to two seconds, so the request is still open
                // when testCity returns.
                answer.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Dialog dialog = testCity("Stockholm");
        // The placeholder is still showing while the reply is held, which shows the lookup did not
        // block the main looper.
        assertEquals(app.getString(R.string.city), text(dialog));
        answer.countDown();
        // Releasing the latch lets the 404 arrive, and the dialog shows it as no_match.
        assertEquals(app.getString(R.string.no_match), shown(dialog));
    }

    @Test
    public void cityTestShowsTheTemperatureOrNoMatchAndOkStartsTheService() throws Exception {
        assertEquals("Stockholm, 5\u00B0", shown(testCity("Stockholm")));
        assertEquals(app.getString(R.string.no_match), shown(testCity("Atlantis")));
        prefs().edit().putBoolean("useFahrenheit", true).commit();
        Dialog dialog = testCity("New York");
        // With useFahrenheit set, the same kind of lookup shows Fahrenheit, so New York reads 68.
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
        // Old broadcasts are cleared so that updated() sees only the one from this service.
        shadowOf(app).clearBroadcastIntents();
        ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class).create();
        await(this::updated, 10000);
        // await returns silently on timeout, so the assertion after destroy is what fails a
        // missing update.
        service.destroy();
        assertTrue(updated());
        return app.getSharedPreferences("weather", 0);
    }

    boolean updated() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Any broadcast with this action counts, whatever extras it carries.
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
        // Forecast keys are prefixed with the forecast's index, 0 for the first.
        assertEquals("Wed", weather.getString("0-forecastDay", null));
        assertEquals("2", weather.getString("0-forecastLow", null));
        assertEquals("6", weather.getString("0-forecastHigh", null));
        assertEquals("snow", weather.getString("1-forecastConditionImg", null));

        // Type 3 is an alarm that shows the weather: its image2 uses the drawable named by
        // nowConditionImg, and its text shows the Celsius temperature.
        AlarmAlert alert = ring("", 0, 3);
        assertEquals(R.drawable.cloudy, shadowOf(alert.image2.getBackground()).getCreatedFromResId());
        assertEquals("5\u00B0", ((TextView) alert.findViewById(R.id.temperatureText)).getText().toString());

        weather = update("Atlantis");
        // An unknown city leaves the same keys set to empty strings rather than removing them.
        assertEquals("", weather.getString("nowCondition", null));
        assertEquals("", weather.getString("nowCTemp", null));
        assertEquals("", weather.getString("0-forecastLow", null));
    }

    @Test
    public void fahrenheitForecastsAreStoredInCelsius() throws Exception {
        SharedPreferences weather = update("New York");
        // The feed's Fahrenheit value is stored in Celsius: 68 gives (68 - 32) * 5 / 9 = 20.
        assertEquals("20", weather.getString("nowCTemp", null));
        assertEquals("12", weather.getString("0-forecastLow", null));
        assertEquals("chance_of_rain", weather.getString("1-forecastConditionImg", null));
    }

    @Test
    public void serviceIdlesWithUpdatesOffAndGoesOnAfterAFailedUpdate() throws Exception {
        prefs().edit().putString("cityName", "Oslo").putString("weatherUpdate", "0").commit();
        // With weatherUpdate "0", the service must be created and destroyed without an update.
        Robolectric.buildService(WeatherService.class).create().destroy();

        AtomicInteger asked = new AtomicInteger();
        // The reply carries only the city and a one-letter icon, so most of the fields the service
        // reads are missing.
        byte[] shortIcon = ("<xml_api_reply><weather><forecast_information><city data=\"Oslo\"/></forecast_information>"
                + "<current_conditions><icon data=\"x\"/></current_conditions></weather></xml_api_reply>").getBytes("UTF-8");
        feed(exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, shortIcon.length);
            exchange.getResponseBody().write(shortIcon);
            exchange.close();
        });
        // An interval of 1000 makes the service ask again soon, so two requests within ten seconds
        // show it keeps going after such a reply.
        prefs().edit().putString("weatherUpdate", "1000").commit();
        ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class).create();
        // The latest wake lock must also be released once the requests have been made.
        await(() -> asked.get() >= 2 && !ShadowPowerManager.getLatestWakeLock().isHeld(), 10000);
        service.destroy();
        assertTrue(asked.get() >= 2);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
