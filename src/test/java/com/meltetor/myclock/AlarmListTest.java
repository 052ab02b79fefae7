/*
 * Robolectric tests of the alarm list: row order, the text and weekday bars each row shows, taps,
 * the context menu, the active checkbox and the one-time announcement dialog. Rows are built fresh
 * from the list's adapter, so they reflect the database at that moment and not what was laid out
 * when the screen opened. One test draws the real screen with native graphics to check that the
 * bars stay visible in two theme colours.
 */
package com.meltetor.myclock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.provider.Settings;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmListTest extends AppTest {

    static final long HOUR = 3600000;

    MyClock open() {
        return Robolectric.buildActivity(MyClock.class).setup().get();
    }

    View row(MyClock list, int position) {
        return rowOf(list, position);
    }

    static View rowOf(MyClock list, int position) {
        ListView view = (ListView) list.findViewById(R.id.alarm_list);
        // A null convert view makes the adapter build a new row, so its state comes from the
        // current data.
        return view.getAdapter().getView(position, null, view);
    }

    /** Picks a context menu item (1 edit, 2 remove, 3 clone) on the row at the list position. */
    static boolean contextMenu(MyClock list, int item, final int position) {
        final View row = rowOf(list, position);
        // onContextItemSelected reads the target from getMenuInfo, so the overriding item supplies
        // the row and its position, as a long press would.
        return list.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, 0);
            }
        });
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String marks(View row, int themeColor) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday,
                R.id.friday, R.id.saturday, R.id.sunday}) {
            // Puts 'x' where a bar is painted in the theme colour and '.' elsewhere, giving seven
            // characters in bar order.
            s.append(((ColorDrawable) row.findViewById(id).getBackground()).getColor() == themeColor ? 'x' : '.');
        }
        return s.toString();
    }

    @Test
    public void listsAlarmsByNextRingTimeWithTheirTextAndDays() throws Exception {
        long now = System.currentTimeMillis();
        prefs().edit().putInt("themeColors", 0xFF123456).commit();
        // Inserted out of time order, so the list order below comes from the next ring time: soon,
        // once, custom.
        alarm("custom", now + 3 * HOUR, "", 3, "1010100", 0);
        alarm("soon", now + HOUR, "", 2, "1111111", 0);
        alarm("once", now + 2 * HOUR, "", 0, "1111111", 0);
        MyClock list = open();

        assertEquals(0xFF123456, ((ColorDrawable) list.findViewById(R.id.background).getBackground()).getColor());
        View first = row(list, 0);
        assertEquals("soon", text(first, R.id.list_title));
        Date soon = new Date(now + HOUR);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(soon), text(first, R.id.list_date));
        assertEquals(new SimpleDateFormat("HH:mm").format(soon), text(first, R.id.list_time));
        assertEquals("xxxxxxx", marks(first, 0xFF123456));
        assertEquals("once", text(row(list, 1), R.id.list_title));
        // Repeat type 0 marks no day, even with an all-ones mask.
        assertEquals(".......", marks(row(list, 1), 0xFF123456));
        View custom = row(list, 2);
        assertEquals("custom", text(custom, R.id.list_title));
        // Mask 1010100 starts on Monday, so Monday, Wednesday and Friday are marked.
        assertEquals("x.x.x..", marks(custom, 0xFF123456));
        // the custom alarm is listed on its next marked day
        Calendar day = Calendar.getInstance();
        day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(text(custom, R.id.list_date)));
        // Maps Calendar's Sunday 1 to Saturday 7 onto mask index 0 for Monday up to 6 for Sunday;
        // Friday 6 gives 11 % 7 = 4.
        assertEquals('1', "1010100".charAt((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));

        prefs().edit().putBoolean("firstWeekDay", true).commit();
        // With the week starting on Sunday, the bars run Sunday to Saturday, so the same mask
        // shows Monday, Wednesday and Friday at positions 1, 3 and 5.
        assertEquals(".x.x.x.", marks(row(open(), 2), 0xFF123456));
    }

    /** How far two colours on the screen are apart: the largest difference of a channel. */
    static int apart(int one, int other) {
        // For 0xFF0097FF against 0xFFFFFF00 the channel gaps are 255, 104 and 255, so the result
        // is 255.
        return Math.max(Math.abs(Color.red(one) - Color.red(other)), Math.max(
                Math.abs(Color.green(one) - Color.green(other)), Math.abs(Color.blue(one) - Color.blue(other))));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weekdayMarksStandOutOnTheScreenInAnyThemeColour() {
        alarm("Sleep", System.currentTimeMillis() + HOUR, "", 1, "1111100", 0);
        for (int theme : new int[] {0xFF0097FF, 0xFFFFFF00}) {
            prefs().edit().putInt("themeColors", theme).commit();
            MyClock list = open();
            View screen = list.getWindow().getDecorView();
            // Needs the native graphics mode set above, so that drawing fills the bitmap with real
            // pixels to sample.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            View row = ((ListView) list.findViewById(R.id.alarm_list)).getChildAt(0);
            int[] at = new int[2];
            row.getLocationInWindow(at);
            // Samples a point 2 pixels inside the row's bottom-left corner and takes it as the
            // row's own background.
            int surface = shot.getPixel(at[0] + 2, at[1] + row.getHeight() - 2);
            int[] days = {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday};
            for (int i = 0; i < days.length; i++) {
                View bar = row.findViewById(days[i]);
                bar.getLocationInWindow(at);
                int shown = shot.getPixel(at[0] + bar.getWidth() / 2, at[1] + bar.getHeight() / 2);
                // Mask 1111100 marks Monday to Friday, whose bars must show the theme colour
                // exactly. The weekend bars must differ from the theme colour by more than 60, and
                // every bar must differ from the row background by more than 40.
                if (i < 5) assertEquals(theme, shown);
                else assertTrue(apart(shown, theme) > 60);
                assertTrue("day " + i + " vanishes", apart(shown, surface) > 40);
            }
        }
    }

    @Test
    public void twelveHourClockShowsMidnightAsTwelveAm() {
        // Forces the 12-hour setting that the list reads when it formats times.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 30);
        alarm("midnight", c.getTimeInMillis(), "", 2, "1111111", 0);
        c.set(Calendar.HOUR_OF_DAY, 13);
        c.set(Calendar.MINUTE, 5);
        alarm("afternoon", c.getTimeInMillis(), "", 2, "1111111", 0);
        MyClock list = open();
        // 00:30 shows as 12:30 AM and 13:05 as 01:05 PM, with hours padded to two digits.
        assertEquals("12:30 AM", text(row(list, 0), R.id.list_time));
        assertEquals("01:05 PM", text(row(list, 1), R.id.list_time));
    }

    @Test
    public void tapOnARowEditsThatAlarm() {
        long now = System.currentTimeMillis();
        alarm("second", now + 2 * HOUR, "", 0, "1111111", 0);
        // Added second but due first, so it is row 0 and the tap must open it.
        int first = alarm("first", now + HOUR, "", 0, "1111111", 0);
        MyClock list = open();
        ListView view = (ListView) list.findViewById(R.id.alarm_list);
        view.performItemClick(row(list, 0), 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(EditAlarm.class.getName(), edit.getComponent().getClassName());
        assertEquals(first, edit.getIntExtra("id", -1));
        assertEquals("first", edit.getStringExtra("title"));
    }

    @Test
    public void removeFromTheContextMenuDeletesTheRowAndCancelsItsAlarm() {
        long now = System.currentTimeMillis();
        int keep = alarm("keep", now + 2 * HOUR, "", 0, "1111111", 0);
        int gone = alarm("gone", now + HOUR, "", 0, "1111111", 0);
        MyClock list = open();
        assertEquals(1, armed(gone).size());
        // Item 2 is remove, applied to row 0, which holds gone because it is the sooner alarm.
        assertTrue(contextMenu(list, 2, 0));
        assertEquals(0, row(gone).getCount());
        assertEquals(1, row(keep).getCount());
        assertEquals(0, armed(gone).size());
        assertEquals(1, armed(keep).size());
        ListView view = (ListView) list.findViewById(R.id.alarm_list);
        assertEquals(1, view.getAdapter().getCount());
        assertEquals("keep", text(row(list, 0), R.id.list_title));
    }

    @Test
    public void checkboxWritesActiveAndSetsOrCancelsTheAlarm() {
        int id = alarm("toggle", System.currentTimeMillis() + HOUR, "", 0, "1111111", 0);
        MyClock list = open();
        // Each row's checkbox has the alarm id as its view id.
        CheckBox box = (CheckBox) row(list, 0).findViewById(id);
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals(0, row(id).getLong(7));
        assertEquals(0, armed(id).size());
        // the row as the list builds it again, and the edit it opens, show the new state
        assertFalse(((CheckBox) row(list, 0).findViewById(id)).isChecked());
        ((ListView) list.findViewById(R.id.alarm_list)).performItemClick(row(list, 0), 0, 0);
        // The edit intent carries active as a long, so the updated 0 is read back with
        // getLongExtra.
        assertEquals(0, shadowOf(list).getNextStartedActivity().getLongExtra("active", -1));
        // The same box is clicked again, which switches the alarm back on and arms it.
        box.performClick();
        assertEquals(1, row(id).getLong(7));
        assertEquals(1, armed(id).size());
    }

    @Test
    public void announcementShowsOnceAndItsDownloadOpensTheStore() {
        MyClock list = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The download button opens the store through an ACTION_VIEW intent.
        Intent store = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.meltetor.myclock2", store.getDataString());
        // Clearing the recorded dialogs lets the next lines prove that a second opening shows
        // none.
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
