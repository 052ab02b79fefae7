/*
 * Opens the full-screen clock the way a person does, from the alarm list, and checks what its
 * preferences choose: a digital or analog face, the brightness, the theme colour, and the AM/PM
 * marker under a 12-hour setting. It also checks that plugging in a charger starts the clock only
 * when autoOpenClock is set, and that a destroyed clock no longer observes the system settings.
 * Preferences are always committed before the activity is built, and these tests rely on that
 * order.
 */
package com.meltetor.myclock;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FullscreenClockTest extends AppTest {

    FullscreenClock openFromTheList() {
        MyClock list = Robolectric.buildActivity(MyClock.class).setup().get();
        // Clicking the list's fullscreen_clock view starts the clock; follow from AddEditCloneTest
        // then picks it up as a FullscreenClock.
        list.findViewById(R.id.fullscreen_clock).performClick();
        return AddEditCloneTest.follow(list, FullscreenClock.class);
    }

    @Test
    public void digitalClockShowsTimeAndDateWithThemeAndBrightness() {
        // A brightness of 80 is checked below as a window screenBrightness of 0.8, and themeColors
        // is a full ARGB colour read back from the background drawable.
        prefs().edit().putBoolean("digitalClock", true).putInt("brightness", 80)
                .putInt("themeColors", 0xFF336699).commit();
        // The time is taken before the clock opens, so that either minute passes if a minute
        // boundary is crossed while the activity starts.
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        FullscreenClock clock = openFromTheList();
        assertEquals(View.VISIBLE, clock.findViewById(R.id.digital_wrapper).getVisibility());
        assertEquals(View.GONE, clock.findViewById(R.id.analog_time).getVisibility());
        Date now = new Date();
        String shown = ((TextView) clock.findViewById(R.id.digital_time)).getText().toString();
        assertTrue(shown.equals(before) || shown.equals(new SimpleDateFormat("HH:mm").format(now)));
        // The date text uses the default locale's full weekday name, a two-digit day of the month
        // and the full month name.
        assertEquals(new SimpleDateFormat("EEEE dd MMMM").format(now),
                ((TextView) clock.findViewById(R.id.date)).getText().toString());
        assertEquals(0.8f, clock.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0xFF336699, ((ColorDrawable) clock.findViewById(R.id.background).getBackground()).getColor());
    }

    @Test
    public void analogClockIsTheDefault() {
        FullscreenClock clock = openFromTheList();
        assertEquals(View.VISIBLE, clock.findViewById(R.id.analog_time).getVisibility());
        assertEquals(View.GONE, clock.findViewById(R.id.digital_wrapper).getVisibility());
    }

    @Test
    public void chargingOpensTheClockOnlyWithAutoOpen() {
        // Without autoOpenClock the power broadcast starts nothing, so the next started activity
        // is null.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs().edit().putBoolean("autoOpenClock", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FullscreenClock.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sv-rSE")
    public void twelveHourClockShowsPmForTheSwedishAfternoon() {
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        prefs().edit().putBoolean("digitalClock", true).commit();
        // a zone where the hour is now 17, so the Swedish marker is "em"
        int hour = (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone zone = TimeZone.getDefault();
        // The zone's offset is (17 - hour + 36) % 24 - 12, which stays between -12 and +11; for a
        // UTC hour of 3 that is 50 % 24 - 12 = -10, which gives GMT-10:00, where the hour is 3 -
        // 10 + 24 = 17.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (17 - hour + 36) % 24 - 12)));
        try {
            FullscreenClock clock = openFromTheList();
            assertEquals("PM", ((TextView) clock.findViewById(R.id.ampm_time)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void closedClockNoLongerWatchesTheSettings() {
        prefs().edit().putBoolean("digitalClock", true).commit();
        org.robolectric.android.controller.ActivityController<FullscreenClock> clock =
                Robolectric.buildActivity(FullscreenClock.class).setup();
        // Exactly one observer on Settings.System exists while the clock is live, and after
        // destroy the count must be zero.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
        clock.pause().stop().destroy();
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
    }
}
