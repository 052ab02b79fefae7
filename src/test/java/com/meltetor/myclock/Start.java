/*
 * Runs the app once under Robolectric and prints its first screen instead of asserting anything.
 * It prepares the media folders and Audio as the tests do, then asks the package manager which
 * activity answers the launcher intent and builds that activity. Finally it prints the title, one
 * line per alarm row giving its title, date, time and weekday marks, and the latest alert dialog
 * if one is showing.
 */
package com.meltetor.myclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import host.Audio;
import host.MediaLibrary;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: does the host's part (the media library and audio stand-ins), then
 * opens the activity that the launcher opens and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A fixed folder under java.io.tmpdir, not a temporary one, so it and anything put in it
        // outlive the run; mkdirs does nothing when the folders already exist.
        File media = new File(System.getProperty("java.io.tmpdir"), "myclock-media");
        new File(media, "Alarms").mkdirs();
        new File(media, "Music").mkdirs();
        MediaLibrary.register(media);
        Audio.install(context);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolving the launcher intent finds the activity from the manifest, so no class is named
        // here; found is null if nothing matches.
        ResolveInfo found = context.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(context, found.activityInfo.name);
        Activity screen = Robolectric.buildActivity(
                Class.forName(found.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        System.out.println("== " + screen.getTitle() + " ==");
        ListView list = (ListView) screen.findViewById(R.id.alarm_list);
        if (list.getAdapter().getCount() == 0) System.out.println("(no alarms)");
        // getView with no recycled view inflates a fresh row for each position, built the same way
        // the list builds it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder days = new StringBuilder();
            // Each weekday box is compared with the not-marked colour: '.' means not marked and
            // 'x' means any other colour, Monday first, as in "xxxxx..".
            int notMarked = screen.getResources().getColor(R.color.week_not_marked);
            for (int id : new int[] {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday,
                    R.id.friday, R.id.saturday, R.id.sunday}) {
                int color = ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
                days.append(color == notMarked ? '.' : 'x');
            }
            System.out.println(text(row, R.id.list_title) + " | " + text(row, R.id.list_date) + " | "
                    + text(row, R.id.list_time) + " | " + days);
        }
        // Only the latest alert dialog is checked, and only while it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            System.out.println("[buttons] " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                    + " / " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
