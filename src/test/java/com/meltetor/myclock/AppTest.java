/*
 * Sets up, before every test, a temporary media folder with two alarm sounds and an empty Music
 * folder, registers it with MediaLibrary, installs Audio and forces the 24-hour setting. The
 * helpers build on one another: alarm() stores and arms an alarm, armed() finds it in
 * AlarmManager, fire() delivers its broadcast, and ring() runs all three in that order and then
 * opens the alert it started. The shared state is app, media and the last ringing controller, and
 * all of it is rebuilt per test because JUnit runs host() again before each one.
 */
package com.meltetor.myclock;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import host.Audio;
import host.MediaLibrary;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for every test: the media library and audio stand-ins, a 24-hour clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * TemporaryFolder deletes the media folder after each test, so files made in one test never
     * reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File media;
    /** The last alert that ring() opened, to take it through its lifecycle. */
    org.robolectric.android.controller.ActivityController<AlarmAlert> ringing;

    @Before
    public void host() throws IOException {
        app = RuntimeEnvironment.getApplication();
        media = tmp.newFolder("media");
        file("Alarms/Bells.ogg");
        file("Alarms/Chimes.ogg");
        new File(media, "Music").mkdirs();
        // The folders exist before register() is called; tests that need more files add them later
        // with file() in the same folder.
        MediaLibrary.register(media);
        Audio.install(app);
        // A test that needs the 12-hour form overwrites this setting itself, which works because
        // its body runs after this method.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    /**
     * Creates any missing parent folders and then an empty file; createNewFile leaves an existing
     * file as it is.
     */
    File file(String path) throws IOException {
        File f = new File(media, path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Stores an alarm as AddAlarm does and arms it; returns its ID. */
    int alarm(String title, long time, String sound, int repType, String repDays, int type) {
        DBHandler db = new DBHandler(app);
        // insert returns a long row ID, which is narrowed to int because the helpers and the ID
        // extra all use int.
        int id = (int) db.insert(title, time, sound, repType, repDays, type);
        new AlarmHandler(app).setAlarm(time, id, true, repDays, false);
        return id;
    }

    Cursor row(int id) {
        Cursor c = new DBHandler(app).select("ID=" + id, null, null);
        // Leaves the cursor on the first matching row; with no such row moveToFirst returns false,
        // and reading from the cursor would then fail.
        c.moveToFirst();
        return c;
    }

    /** The alarms in AlarmManager for the alarm with this ID. */
    List<ScheduledAlarm> armed(int id) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> out = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Matches on the ID extra of each PendingIntent's saved intent; the -1 default keeps
            // alarms without that extra from matching any real ID.
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("ID", -1) == id) out.add(a);
        }
        return out;
    }

    static String today(boolean marked) {
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and adding 5 mod 7 puts Monday at index 0
        // and Sunday at 6: Wednesday is 4, and (4+5)%7 = 2.
        int index = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // When marked, only today is set, "0010000" on a Wednesday; when unmarked, every day but
        // today is set, "1101111".
        char[] mask = (marked ? "0000000" : "1111111").toCharArray();
        mask[index] = marked ? '1' : '0';
        return new String(mask);
    }

    /** Waits up to the given real time for what another thread posts to the main looper. */
    static void await(BooleanSupplier done, long millis) throws InterruptedException {
        // Polls every 20 ms and idles the main looper each time, so work posted there from another
        // thread runs. On timeout it simply returns, so callers must assert afterwards.
        for (long waited = 0; waited < millis && !done.getAsBoolean(); waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Fires the alarm's broadcast as AlarmManager does; returns what it started, if anything. */
    Intent fire(int id) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // get(0) throws when the alarm was never armed, and when several alarms share the ID it
        // takes the first.
        ScheduledAlarm scheduled = armed(id).get(0);
        shadowOf(am).fireAlarm(scheduled);
        // Idling runs the receiver the broadcast reached; the result is null when that receiver
        // started no activity.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** An alarm rings: from its AlarmManager broadcast to the alert, its animations done. */
    AlarmAlert ring(String sound, int repType, int type) {
        // The alarm is set one minute ahead with today marked, so it is armed and its days include
        // today.
        int id = alarm("wake up", System.currentTimeMillis() + 60000, sound, repType, today(true), type);
        // setup() drives create, start and resume with the intent the broadcast started. The
        // controller is kept in ringing so a test can pause or destroy the alert later.
        ringing = Robolectric.buildActivity(AlarmAlert.class, fire(id)).setup();
        AlarmAlert alert = ringing.get();
        // Three seconds of looper time let the alert's delayed animations run out before the test
        // looks at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return alert;
    }


    /** Taps a preference's row in the settings list, as a person does. */
    static void tap(android.preference.PreferenceActivity settings, android.preference.Preference preference) {
        android.preference.PreferenceScreen screen = settings.getPreferenceScreen();
        // Positions come from the root adapter, which is what the list view shows, so the click
        // lands on the same row a finger would.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) settings.getListView().performItemClick(null, i, 0);
        }
    }
}
