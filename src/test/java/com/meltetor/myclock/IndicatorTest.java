/*
 * Checks how AlarmHandler shows the next alarm. It uses an ongoing notification with ID 1 whose
 * icon follows notificationIconStyle; with alarmIcon set it writes the system's next-alarm text
 * instead; with anyIcon off it shows neither. Each step changes one preference and then calls
 * setStatusAndLock again to refresh the indicator.
 */
package com.meltetor.myclock;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import java.util.Calendar;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IndicatorTest extends AppTest {

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    String systemText() {
        return Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
    }

    @Test
    public void showsTheEarliestAlarmAsNotificationOrSystemTextOrNeither() {
        long now = System.currentTimeMillis();
        prefs().edit().putString("notificationIconStyle", "1").commit();
        // The later alarm is stored first, so the chosen alarm comes from comparing times, not
        // from insert order.
        alarm("later", now + 7200000, "", 0, "1111111", 0);
        alarm("first", now + 3600000, "", 0, "1111111", 0);
        Notification shown = shadowOf(notifications()).getNotification(1);
        assertEquals(R.drawable.notification_icon_dark, shown.icon);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(now + 3600000);
        // The expected text is built with the same formatter the handler uses, so the check does
        // not depend on the locale or the clock format.
        String text = new AlarmHandler(app).formatDayAndTime(app, first);
        assertEquals(text, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The earliest alarm's title and time are also kept in the firstAlarm preferences file.
        SharedPreferences saved = app.getSharedPreferences("firstAlarm", 0);
        assertEquals("first", saved.getString("firstTitle", null));
        assertEquals(now + 3600000, saved.getLong("firstAlarm", 0));

        prefs().edit().putString("notificationIconStyle", "2").commit();
        new AlarmHandler(app).setStatusAndLock();
        assertEquals(R.drawable.notification_icon_gingerbread, shadowOf(notifications()).getNotification(1).icon);

        prefs().edit().putBoolean("alarmIcon", true).commit();
        new AlarmHandler(app).setStatusAndLock();
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(text, systemText());

        prefs().edit().putBoolean("anyIcon", false).commit();
        new AlarmHandler(app).setStatusAndLock();
        assertEquals(0, shadowOf(notifications()).size());
        // With anyIcon off, the system text is set to an empty string rather than left null.
        assertEquals("", systemText());
    }

    @Test
    public void refreshingTheIndicatorLeavesNoDatabaseOpen() {
        alarm("next", System.currentTimeMillis() + 3600000, "", 0, "1111111", 0);
        // Counts open file descriptors through /proc/self/fd, which exists only on Linux. Twenty
        // refreshes that each left a database open would add about twenty, well above the five
        // allowed.
        int open = new java.io.File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) new AlarmHandler(app).setStatusAndLock();
        assertTrue(new java.io.File("/proc/self/fd").list().length < open + 5);
    }
}
