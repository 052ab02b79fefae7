/*
 * Robolectric tests of the alarm screen, from the broadcast that starts it to each way of stopping
 * it: buttons pressed by real touch events, a math answer, a shake, and the back or volume keys.
 * Each test writes preferences first, rings an alarm, and then checks sound, vibration, the row's
 * active column 7, the armed alarms and the screen's timers. A long press and a short press differ
 * only in how much looper time passes between the down and up events.
 */
package com.meltetor.myclock;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmAlertTest extends AppTest {

    boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    static boolean playing(AlarmAlert alert) {
        return shadowOf(alert.mp).getState() == ShadowMediaPlayer.State.STARTED;
    }

    String tone() {
        return new File(media, "Alarms/Bells.ogg").getPath();
    }

    /** A finger on the button: down at its place through the window, held, then up. */
    static void press(AlarmAlert alert, int id, long holdMillis) {
        View button = alert.findViewById(id);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Aims at the button's centre in window coordinates, because the events go in through the
        // decor view and must be routed down to the button.
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        View window = alert.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // Down and up share the same down time, so the view sees one gesture. A 1000 ms hold
        // outlasts the platform long-press timeout; a 50 ms hold does not.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertCancelled(Timer timer) {
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled. The long
            // delay keeps the empty task from running on a live timer before the assertion fails.
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            throw new AssertionError("the timer still takes tasks");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void broadcastStartsTheAlertOnlyOnAMarkedDay() {
        String tone = tone();
        // After the time come the sound path, repeat type, day mask and type, which is why the
        // extras repType 3 and type 2 match here.
        int id = alarm("gym", System.currentTimeMillis() + 60000, tone, 3, today(true), 2);
        Intent started = fire(id);
        assertEquals(AlarmAlert.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("ID", -1));
        assertEquals("gym", started.getStringExtra("desc"));
        assertEquals(tone, started.getStringExtra("path"));
        assertEquals(3, started.getLongExtra("repType", -1));
        assertEquals(2, started.getLongExtra("type", -1));

        int off = alarm("rest", System.currentTimeMillis() + 60000, tone, 3, today(false), 0);
        // With today(false) as the mask, no screen starts and fire gives null.
        assertNull(fire(off));
    }

    @Test
    public void alertShowsTitleAndPictureAndPlaysTheStoredSound() {
        AlarmAlert alert = ring(tone(), 0, 1);
        assertEquals("WAKE UP", ((TextView) alert.findViewById(R.id.desc)).getText().toString());
        // Type 1 shows the reminder picture; type 2, below, shows the clock picture.
        assertEquals(R.drawable.reminder, shadowOf(alert.image1.getBackground()).getCreatedFromResId());
        assertTrue(playing(alert));
        assertEquals(DataSource.toDataSource(tone()), shadowOf(alert.mp).getDataSource());
        assertTrue(vibrating());

        AlarmAlert clock = ring(new File(media, "Alarms/gone.ogg").getPath(), 0, 2);
        assertEquals(R.drawable.clock, shadowOf(clock.image1.getBackground()).getCreatedFromResId());
        assertTrue(playing(clock));
        // With gone.ogg as the path, the source becomes the bundled R.raw.alarm instead of a file.
        assertEquals(R.raw.alarm, shadowOf(clock.mp).getSourceResId());
    }

    @Test
    public void dismissEndsAOnceAlarmAndReArmsARepeatingOne() {
        AlarmAlert once = ring(tone(), 0, 0);
        press(once, R.id.dismiss, 50);
        assertFalse(playing(once));
        assertFalse(vibrating());
        assertEquals(0, row(once.id).getInt(7));
        // A once alarm is written inactive and left unarmed right after the tap; the screen
        // finishes only after two more seconds.
        assertTrue(armed(once.id).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(once.isFinishing());

        prefs().edit().putBoolean("oneButton", true).commit();
        AlarmAlert daily = ring(tone(), 2, 0);
        // In one-button mode a long press dismisses; a repeating alarm stays active and is armed
        // again for its next ring.
        press(daily, R.id.snooze, 1000);
        assertEquals(1, row(daily.id).getInt(7));
        assertEquals(1, armed(daily.id).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(daily.isFinishing());
    }

    @Test
    public void snoozeStopsTheSoundAndRingsAgainAfterTheSnoozeLength() throws Exception {
        prefs().edit().putString("snoozeTime", "0").putBoolean("autoSnooze", true).putBoolean("toneIn", true).commit();
        AlarmAlert alert = ring(tone(), 0, 0);
        // Saved before the press, because the assertions need the timers that were running while
        // the alarm rang.
        Timer autoSnooze = alert.autoSnoozeTimer, toneIn = alert.toneTimer;
        press(alert, R.id.snooze, 50);
        assertFalse(playing(alert));
        assertFalse(vibrating());
        assertCancelled(autoSnooze);
        assertCancelled(toneIn);
        // With snoozeTime "0", the sound comes back within the two-second wait.
        await(() -> playing(alert), 2000);
        assertTrue(playing(alert));
        assertTrue(vibrating());
        assertFalse(alert.isFinishing());
    }

    @Test
    public void closingTheAlertCancelsItsTimers() {
        prefs().edit().putString("snoozeTime", "1").putBoolean("autoSnooze", true).commit();
        AlarmAlert ringingAlert = ring(tone(), 0, 0);
        // Destroying the alert that is ringing must cancel its auto-snooze timer; the second half
        // checks the same for a snoozed alert's snooze timer.
        ringing.destroy();
        assertCancelled(ringingAlert.autoSnoozeTimer);

        AlarmAlert snoozed = ring(tone(), 0, 0);
        press(snoozed, R.id.snooze, 50);
        ringing.destroy();
        assertCancelled(snoozed.snoozeTimer);
    }

    /**
     * The timeout fails the test instead of letting a stalled volume ramp block the run.
     */
    @Test(timeout = 20000)
    public void toneInMutesTheAlarmStreamAndRaisesItAgain() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        prefs().edit().putBoolean("toneIn", true).putString("toneInTime", "400").commit();
        AlarmAlert alert = ring(tone(), 0, 0);
        // Tone-in starts the alarm stream well below its set level of 5. It must bring the stream
        // back to exactly 5 and then cancel its timer.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) < 3);
        await(() -> audio.getStreamVolume(AudioManager.STREAM_ALARM) == 5, 2000);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertCancelled(alert.toneTimer);
    }

    @Test
    public void mathProblemAsksAgainOnAWrongAnswerAndDismissesOnTheRightOne() {
        prefs().edit().putBoolean("mathProblem", true).commit();
        AlarmAlert alert = ring(tone(), 0, 0);
        alert.findViewById(R.id.dismiss).performClick();
        // One more than the product is a wrong answer, so the sound goes on and the row stays
        // active.
        answer(alert.num1 * alert.num2 + 1);
        assertTrue(playing(alert));
        assertEquals(1, row(alert.id).getInt(7));
        answer(alert.num1 * alert.num2);
        assertFalse(playing(alert));
        assertEquals(0, row(alert.id).getInt(7));
    }

    @Test
    public void longPressInOneButtonModeOnlyAsksTheMathProblem() {
        prefs().edit().putBoolean("oneButton", true).putBoolean("mathProblem", true).commit();
        AlarmAlert alert = ring(tone(), 0, 0);
        press(alert, R.id.snooze, 1000);
        // The long press opens only the problem dialog, and the sound keeps playing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(playing(alert));
    }

    void answer(int value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(String.valueOf(value));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shakeSnoozesOrDismissesAsSet() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        prefs().edit().putBoolean("shakeActive", true).putString("shakeFunc", "1").commit();
        AlarmAlert snoozed = ring(tone(), 0, 0);
        // Force 1 gives sqrt(1 + 96.04) ≈ 9.85, about 1.0 times gravity, which is too weak to
        // count as a shake; force 40 gives about 4.2.
        shake(sensors, accelerometer, 1f);
        assertTrue(playing(snoozed));
        shake(sensors, accelerometer, 40f);
        assertFalse(playing(snoozed));
        // shakeFunc 1 snoozes, so the alarm stays active; shakeFunc 0, below, dismisses it.
        assertEquals(1, row(snoozed.id).getInt(7));

        prefs().edit().putString("shakeFunc", "0").commit();
        AlarmAlert dismissed = ring(tone(), 0, 0);
        shake(sensors, accelerometer, 40f);
        assertEquals(0, row(dismissed.id).getInt(7));
    }

    static void shake(SensorManager sensors, Sensor accelerometer, float force) {
        // Accuracy 3 is SensorManager.SENSOR_STATUS_ACCURACY_HIGH, and the z value of 9.8 stands
        // for gravity on a phone lying flat.
        shadowOf(sensors).sendSensorEventToListeners(
                new SensorEvent(accelerometer, 3, System.nanoTime(), new float[] {force, 0f, 9.8f}));
    }

    @Test
    public void backAndVolumeKeysSnoozeOnlyWhenSet() {
        prefs().edit().putBoolean("snoozeBack", false).commit();
        AlarmAlert alert = ring(tone(), 0, 0);
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // With snoozeBack off, back and volume down are both ignored while the alarm rings.
        assertTrue(playing(alert));
        assertFalse(alert.isFinishing());

        prefs().edit().putBoolean("snoozeBack", true).commit();
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(playing(alert));
        // Back then snoozes: the sound stops, but the screen stays open for the next ring.
        assertFalse(alert.isFinishing());

        prefs().edit().putBoolean("volumeActive", true).putString("volumeFunc", "0").commit();
        AlarmAlert volume = ring(tone(), 0, 0);
        volume.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // volumeFunc 0 makes a volume key dismiss the alarm, which writes the row inactive.
        assertEquals(0, row(volume.id).getInt(7));
    }
}
