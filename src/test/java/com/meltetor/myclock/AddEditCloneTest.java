/*
 * Robolectric tests that drive the add, edit and clone screens through their own views and
 * dialogs, then check what reached the database and the alarm manager. Each test opens a screen
 * either from the alarm list, following the intent the list started, or directly with hand-built
 * extras. The helpers idle the main looper after each step, so posted work finishes before the
 * assertions. Stored rows are read by column index: 1 title, 2 time, 3 sound path, 4 repeat
 * choice, 5 day mask, 6 type, 7 active.
 */
package com.meltetor.myclock;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddEditCloneTest extends AppTest {

    /**
     * Monday comes first, so index i matches character i of the seven-character day mask.
     */
    static final int[] DAY_BOXES = {R.id.mon, R.id.tues, R.id.wednes, R.id.thurs, R.id.fri, R.id.satur, R.id.sun};

    static void idle() {
        // Runs every task queued on the main looper, so clicks that post their effects and dialogs
        // that open later are done before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens what the list's button or menu item started. */
    static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> type) {
        // Throws a NullPointerException if nothing was started. The same intent is reused, so its
        // extras reach the new screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static AlertDialog choose(int item) {
        // Tapping an item can open a further dialog, so the latest dialog is fetched again after
        // idling instead of keeping the one from before the tap.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void addThroughTheScreenStoresArmsAndTellsTheTimeLeft() {
        // This row exists before the save, so the count of 2 later shows an insert and not a
        // replacement.
        alarm("Earlier", System.currentTimeMillis() + 3600000, "", 0, "1111111", 0);
        MyClock list = Robolectric.buildActivity(MyClock.class).setup().get();
        list.findViewById(R.id.add).performClick();
        AddAlarm add = follow(list, AddAlarm.class);

        ((EditText) add.findViewById(R.id.title)).setText("Gym");
        ((Spinner) add.findViewById(R.id.repeat)).setSelection(3);
        ((Spinner) add.findViewById(R.id.type)).setSelection(1);
        idle();
        // Repeat choice 3 is the one that reveals the custom weekday boxes.
        assertEquals(View.VISIBLE, add.findViewById(R.id.custom).getVisibility());
        // only the weekday of the day after tomorrow stays marked
        Calendar ring = Calendar.getInstance();
        ring.add(Calendar.DAY_OF_MONTH, 2);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Adding 5 modulo 7 turns Monday 2 into 0
        // and Sunday 1 into 6; Wednesday 4 gives 9 % 7 = 2.
        int keep = (ring.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int i = 0; i < 7; i++) {
            // The boxes start marked, so one click on each clears every day except keep.
            if (i != keep) add.findViewById(DAY_BOXES[i]).performClick();
        }
        add.findViewById(R.id.time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07:45", ((Button) add.findViewById(R.id.time)).getText().toString());

        add.findViewById(R.id.sound).performClick();
        AlertDialog tones = choose(0);
        // Tapping the second tone already starts playback, before OK is pressed.
        shadowOf(tones).clickOnItem(1);
        assertTrue(shadowOf(add.mp).getState() == ShadowMediaPlayer.State.STARTED);
        tones.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Chimes", ((Button) add.findViewById(R.id.sound)).getText().toString());

        add.findViewById(R.id.save).performClick();
        assertTrue(add.isFinishing());
        assertEquals(2, new DBHandler(app).select(null, null, null).getCount());
        // Descending ID order with a limit of one leaves only the row just saved.
        android.database.Cursor row = new DBHandler(app).select(null, "ID DESC", "1");
        row.moveToFirst();
        assertEquals("Gym", row.getString(1));
        assertEquals(new File(media, "Alarms/Chimes.ogg").getPath(), row.getString(3));
        assertEquals(3, row.getInt(4));
        char[] mask = "0000000".toCharArray();
        mask[keep] = '1';
        assertEquals(new String(mask), row.getString(5));
        assertEquals(1, row.getInt(6));
        assertEquals(1, row.getInt(7));

        ring.set(Calendar.HOUR_OF_DAY, 7);
        ring.set(Calendar.MINUTE, 45);
        ring.set(Calendar.SECOND, 0);
        long trigger = armed(row.getInt(0)).get(0).triggerAtTime;
        // Compared in whole seconds, because ring keeps the milliseconds of the moment it was
        // created.
        assertEquals(ring.getTimeInMillis() / 1000, trigger / 1000);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.time_left)));
    }

    @Test
    public void backShowsTheConfirmPanelWhoseDismissLeavesWithoutARow() {
        AddAlarm add = Robolectric.buildActivity(AddAlarm.class).setup().get();
        View panel = add.findViewById(R.id.confirm_panel);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Two seconds of looper time let the delayed reaction to back show the panel; back alone
        // neither saves nor finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(add.isFinishing());
        add.findViewById(R.id.confirm_dismiss).performClick();
        assertTrue(add.isFinishing());
        assertEquals(0, new DBHandler(app).select(null, null, null).getCount());
    }

    @Test
    public void editFromTheListChangesThatRowAndReArmsIt() throws Exception {
        String song = file("Music/Song.mp3").getPath();
        long time = System.currentTimeMillis() + 3600000;
        int id = alarm("Work", time, song, 1, "1111100", 2);
        MyClock list = Robolectric.buildActivity(MyClock.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.alarm_list);
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        EditAlarm edit = follow(list, EditAlarm.class);

        assertEquals("Work", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        assertEquals("Song", ((Button) edit.findViewById(R.id.sound)).getText().toString());
        assertEquals(1, ((Spinner) edit.findViewById(R.id.repeat)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) edit.findViewById(R.id.type)).getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.title)).setText("Office");
        ((Spinner) edit.findViewById(R.id.repeat)).setSelection(2);
        // Clearing the alarm first means the single armed entry afterwards can only come from the
        // save.
        new AlarmHandler(app).cancelAlarm(id);
        edit.findViewById(R.id.save).performClick();

        android.database.Cursor row = row(id);
        assertEquals("Office", row.getString(1));
        assertEquals(song, row.getString(3));
        // Repeat choice 2 stores every day as marked, replacing the earlier weekday-only mask.
        assertEquals("1111111", row.getString(5));
        // Still one row, so editing updated the existing row and did not add one.
        assertEquals(1, new DBHandler(app).select(null, null, null).getCount());
        assertEquals(1, armed(id).size());
    }

    @Test
    public void editOfAnInactiveAlarmArmsItOnlyWithAutoOnEdit() {
        String tone = new File(media, "Alarms/Bells.ogg").getPath();
        int id = alarm("Off", System.currentTimeMillis() + 3600000, tone, 0, "1111111", 0);
        ((CheckBox) AlarmListTest.rowOf(Robolectric.buildActivity(MyClock.class).setup().get(), 0)
                .findViewById(id)).performClick();
        // The list row's checkbox uses the alarm id as its view id; the click deactivated the
        // alarm and disarmed it.
        assertEquals(0, armed(id).size());

        // Extras built by hand with active 0, under the same keys the list uses when it opens an
        // edit.
        Intent extras = new Intent(app, EditAlarm.class).putExtra("id", id).putExtra("title", "Off")
                .putExtra("date", row(id).getLong(2)).putExtra("sound", tone).putExtra("type", 0)
                .putExtra("repType", 0).putExtra("repDays", "1111111").putExtra("active", 0L);
        EditAlarm edit = Robolectric.buildActivity(EditAlarm.class, extras).setup().get();
        assertEquals("Bells", ((Button) edit.findViewById(R.id.sound)).getText().toString());
        edit.save();
        // Without autoOnEdit, saving keeps an inactive alarm inactive and unarmed.
        assertEquals(0, armed(id).size());
        assertEquals(0, row(id).getInt(7));

        // commit writes at once, so the next screen built already sees the setting.
        prefs().edit().putBoolean("autoOnEdit", true).commit();
        Robolectric.buildActivity(EditAlarm.class, extras).setup().get().save();
        assertEquals(1, armed(id).size());
        assertEquals(1, row(id).getInt(7));
    }

    @Test
    public void cloneAddsASecondArmedRowAndLeavesTheFirst() {
        String tone = new File(media, "Alarms/Bells.ogg").getPath();
        int first = alarm("Walk", System.currentTimeMillis() + 3600000, tone, 2, "1111111", 1);
        MyClock list = Robolectric.buildActivity(MyClock.class).setup().get();
        // Context item 3 is clone, applied to the only row.
        AlarmListTest.contextMenu(list, 3, 0);
        CloneAlarm clone = follow(list, CloneAlarm.class);
        assertEquals("Walk", ((EditText) clone.findViewById(R.id.title)).getText().toString());
        ((EditText) clone.findViewById(R.id.title)).setText("Run");
        clone.findViewById(R.id.save).performClick();

        android.database.Cursor rows = new DBHandler(app).select(null, "ID ASC", null);
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("Walk", rows.getString(1));
        rows.moveToNext();
        assertEquals("Run", rows.getString(1));
        assertEquals(tone, rows.getString(3));
        assertEquals(1, rows.getInt(6));
        // The original and the copy are both armed, each under its own id.
        assertEquals(1, armed(first).size());
        assertEquals(1, armed(rows.getInt(0)).size());
    }

    /** Opens a list of the sound button (0 alarm tones, 1 music), taps a row if given, then OK or cancel. */
    static void pick(android.app.Activity form, int list, int row, boolean ok) {
        form.findViewById(R.id.sound).performClick();
        idle();
        AlertDialog sounds = choose(list);
        // A negative row skips the tap, which tests OK or cancel on an untouched list.
        if (row >= 0) shadowOf(sounds).clickOnItem(row);
        if (ok) sounds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else sounds.cancel();
        idle();
    }

    @Test
    public void okWithoutATapKeepsTheMarkedSoundWhateverTheOtherListHad() throws Exception {
        file("Music/A.mp3");
        file("Music/B.mp3");
        String chimes = new File(media, "Alarms/Chimes.ogg").getPath();
        int id = alarm("Tea", System.currentTimeMillis() + 3600000, chimes, 0, "1111111", 0);
        // The same extras go to all three screens. AddAlarm still starts on Bells, while edit and
        // clone show the stored Chimes.
        Intent extras = new Intent().putExtra("id", id).putExtra("title", "Tea").putExtra("date", row(id).getLong(2))
                .putExtra("sound", chimes).putExtra("repDays", "1111111").putExtra("active", 1L);
        String[][] forms = {{"Bells", AddAlarm.class.getName()}, {"Chimes", EditAlarm.class.getName()}, {"Chimes", CloneAlarm.class.getName()}};
        for (String[] form : forms) {
            android.app.Activity screen = Robolectric.buildActivity(
                    Class.forName(form[1]).asSubclass(android.app.Activity.class), extras).setup().get();
            Button sound = (Button) screen.findViewById(R.id.sound);
            assertEquals(form[0], sound.getText().toString());
            // OK on the music list without a tap must leave the label unchanged.
            pick(screen, 1, -1, true);
            // The class name is the failure message, so a failure shows which screen broke.
            assertEquals(form[1], form[0], sound.getText().toString());
            // Tapping a music row and then cancelling must not carry that row into the next OK on
            // the tone list.
            pick(screen, 1, 1, false);
            pick(screen, 0, -1, true);
            assertEquals(form[1], form[0], sound.getText().toString());
        }
    }
}
