/*
 * Drives the app through Robolectric as the system would, by sending widget update, boot-completed
 * and package-replaced broadcasts, then reads back the placed widget views, the armed alarms and
 * the started services. The WidgetHost shadow is needed because the widgets push their updates by
 * provider, which plain Robolectric drops. Every broadcast or click is followed by idle() so that
 * queued main-looper work has run before anything is asserted. stored() writes alarm rows straight
 * through DBHandler so that the receivers under test are what arm them.
 */
package com.meltetor.myclock;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import host.WidgetHost;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = WidgetHost.class)
public class WidgetAndBootTest extends AppTest {

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs every task posted to the main looper, so receivers and click handlers have finished
        // before views or started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placedWidgetsShowTheNextAlarmOrNone() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int small = shadowOf(widgets).createWidget(Widget1x1.class, R.layout.widget_1x1);
        int wide = shadowOf(widgets).createWidget(Widget4x1.class, R.layout.widget_4x1);
        // No alarm exists yet, so the update has to write the none string into the time field.
        app.sendBroadcast(new Intent("com.meltetor.myclock.widget.update"));
        idle();
        assertEquals(app.getString(R.string.none), text(shadowOf(widgets).getViewFor(small), R.id.widget_time));

        // One hour ahead, so the alarm is the next one due and both widgets show it.
        long time = System.currentTimeMillis() + 3600000;
        int id = alarm("Train", time, "", 0, "1111111", 0);
        idle();
        Date at = new Date(time);
        View view = shadowOf(widgets).getViewFor(small);
        // The expected text uses the test JVM's default time zone and locale, so it only matches
        // if the widget formats the time the same way.
        assertEquals(new SimpleDateFormat("HH:mm").format(at), text(view, R.id.widget_time));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(at), text(view, R.id.widget_date));
        view = shadowOf(widgets).getViewFor(wide);
        assertEquals("Train", text(view, R.id.widget_title));
        assertEquals(new SimpleDateFormat("HH:mm").format(at), text(view, R.id.widget_time));

        // getNextStartedActivity consumes the intent it returns, so each check sees only the
        // launch caused by its own click.
        view.findViewById(R.id.add).performClick();
        idle();
        assertEquals(AddAlarm.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.widget_time).performClick();
        idle();
        assertEquals(MyClock.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The alarm is removed from both the scheduler and the table before the refresh, so
        // nothing is left to show: the time falls back to none and the title to an empty string.
        new AlarmHandler(app).cancelAlarm(id);
        new DBHandler(app).deleteSelected("ID=" + id);
        new AlarmHandler(app).setStatusAndLock();
        idle();
        assertEquals(app.getString(R.string.none), text(shadowOf(widgets).getViewFor(wide), R.id.widget_time));
        assertEquals("", text(shadowOf(widgets).getViewFor(wide), R.id.widget_title));
    }

    /** Alarms stored but not armed, as after a reboot. */
    int[] stored() {
        DBHandler db = new DBHandler(app);
        // insert returns a long row ID, narrowed to int for the armed() checks.
        int on = (int) db.insert("on", System.currentTimeMillis() + 3600000, "", 0, "1111111", 0);
        int off = (int) db.insert("off", System.currentTimeMillis() + 3600000, "", 0, "1111111", 0);
        android.content.ContentValues inactive = new android.content.ContentValues();
        inactive.put("Active", 0);
        db.updateSelected(inactive, "ID=" + off);
        return new int[] {on, off};
    }

    @Test
    public void bootArmsActiveAlarmsAndStartsWeatherOnlyWithACityAndAnInterval() {
        int[] ids = stored();
        // No city is set yet, so boot arms the active row only and starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, armed(ids[0]).size());
        assertTrue(armed(ids[1]).isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        // Preferences are stored as strings; an interval of 0 counts as none, so a city alone must
        // still start nothing.
        prefs().edit().putString("cityName", "Stockholm").putString("weatherUpdate", "0").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        // 3600000 ms is one hour; with both a city and an interval set, boot now starts
        // WeatherService.
        prefs().edit().putString("weatherUpdate", "3600000").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(WeatherService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Delivers a broadcast with data to the receivers that the manifest registers for it, as the
     * system does; Robolectric's own delivery leaves the data of manifest filters out.
     */
    void deliver(Intent intent) throws Exception {
        // The package manager matches the intent's data against the manifest filters, so the
        // package: Uri picks out the receiver.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match, otherwise the test fails before anything is delivered.
        assertEquals(1, receivers.size());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        idle();
    }

    @Test
    public void updateOfThisPackageReArmsAndOfAnotherDoesNothing() throws Exception {
        int[] ids = stored();
        // This test writes only a city and no weatherUpdate, yet replacing this package is
        // expected to start WeatherService, unlike boot.
        prefs().edit().putString("cityName", "Stockholm").commit();
        // A replaced package other than this one must arm nothing and start nothing.
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        assertTrue(armed(ids[0]).isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.meltetor.myclock")));
        assertEquals(1, armed(ids[0]).size());
        assertTrue(armed(ids[1]).isEmpty());
        assertEquals(WeatherService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
