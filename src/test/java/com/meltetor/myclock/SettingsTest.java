/*
 * Opens AlarmPreferences from the alarm list's menu and drives its preferences as the framework
 * would, by calling their change and click listeners directly. It then checks what was stored and
 * what changed elsewhere: refused tone-in lengths, the indicator, the theme colour, the premium
 * entries, the weather service and the weather wiki page. Because change() skips the framework's
 * own saving, any value found in prefs afterwards was written by the listener itself.
 */
package com.meltetor.myclock;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.widget.SeekBar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    AlarmPreferences openFromTheList() {
        MyClock list = Robolectric.buildActivity(MyClock.class).setup().get();
        // Menu item ID 1 is the one that starts AlarmPreferences, which follow then picks up.
        shadowOf(list).clickMenuItem(1);
        return AddEditCloneTest.follow(list, AlarmPreferences.class);
    }

    /** What the framework does with a value a person picks: asks the change listener. */
    static boolean change(Preference preference, Object value) {
        // Returns the listener's answer, where false means the framework would keep the old value.
        // A preference with no listener throws a NullPointerException here.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toneInLongerThanTheAutoSnoozeIsRefused() {
        prefs().edit().putBoolean("autoSnooze", true).putString("autoSnoozeTime", "5").commit();
        AlarmPreferences settings = openFromTheList();
        // With autoSnooze on, the screen opens with autoSnoozeTime enabled and hardMath disabled.
        assertTrue(settings.autoSnoozeTime.isEnabled());
        assertFalse(settings.hardMath.isEnabled());
        // A tone-in of 600000 is refused against an autoSnoozeTime of "5": a toast explains why
        // and toneInTime keeps 60000. The value 300000 is then accepted.
        change(settings.toneInTime, "600000");
        assertEquals(app.getString(R.string.cant_set_tone_in_time), ShadowToast.getTextOfLatestToast());
        assertEquals("60000", prefs().getString("toneInTime", null));
        change(settings.toneInTime, "300000");
        assertEquals("300000", prefs().getString("toneInTime", null));
        // Lowering autoSnoozeTime to "1" is refused in the other direction, because the stored
        // tone-in of 300000 no longer fits, so "5" stays.
        change(settings.autoSnoozeTime, "1");
        assertEquals("5", prefs().getString("autoSnoozeTime", null));
    }

    @Test
    public void iconSettingsRefreshTheIndicator() {
        alarm("next", System.currentTimeMillis() + 3600000, "", 0, "1111111", 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmPreferences settings = openFromTheList();
        // Style "1" gives the dark icon on notification 1, as in IndicatorTest.
        change(settings.notificationIconStyle, "1");
        assertEquals(R.drawable.notification_icon_dark, shadowOf(nm).getNotification(1).icon);
        // Turning anyIcon off saves false, disables the style choice and removes the notification.
        change(settings.anyIcon, false);
        assertFalse(prefs().getBoolean("anyIcon", true));
        assertFalse(settings.notificationIconStyle.isEnabled());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pickedColourIsSavedAndShownAndCancelKeepsTheOld() {
        AlarmPreferences settings = openFromTheList();
        // Cancel must leave themeColors unset rather than store the hue that was shown.
        pick(settings, 120, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().contains("themeColors"));
        pick(settings, 120, DialogInterface.BUTTON_POSITIVE);
        // A hue of 120 is stored as opaque green, and a newly built alarm list paints its
        // background with that colour.
        assertEquals(0xFF00FF00, prefs().getInt("themeColors", 0));
        MyClock list = Robolectric.buildActivity(MyClock.class).setup().get();
        assertEquals(0xFF00FF00, ((ColorDrawable) list.findViewById(R.id.background).getBackground()).getColor());
    }

    static void pick(AlarmPreferences settings, int hue, int button) {
        // Calling the click listener directly opens the colour dialog, which getLatestAlertDialog
        // then finds.
        settings.themeColorPicker.getOnPreferenceClickListener().onPreferenceClick(settings.themeColorPicker);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.color_picker_view)).setProgress(hue);
        dialog.getButton(button).performClick();
        // Idling lets whatever the button posts run before the test reads prefs.
        idle();
    }

    @Test
    public void premiumIsDisabledOnlyWhenTheNewAppResolves() {
        assertTrue(openFromTheList().premium.isEnabled());
        ComponentName pro = new ComponentName("com.meltetor.myclock2", "com.meltetor.myclock2.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(pro);
        // A filter with ACTION_MAIN and CATEGORY_DEFAULT makes an intent of that kind resolve to
        // the registered activity. A second AlarmPreferences is then built, so its check sees that
        // activity.
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(pro, main);
        assertFalse(Robolectric.buildActivity(AlarmPreferences.class).setup().get().premium.isEnabled());
    }

    @Test
    public void premiumCheckerIsTrueOnlyWithTheKeyAppInstalled() {
        // Without the key activity registered the check is false; the same filter then makes it
        // resolve and turns the check true.
        assertFalse(new PremiumChecker().isPremium(app));
        ComponentName key = new ComponentName("com.meltetor.mykey", "com.meltetor.mykey.PremiumKey");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(key);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(key, main);
        assertTrue(new PremiumChecker().isPremium(app));
    }

    @Test
    public void weatherIntervalRestartsTheServiceOnlyWithACity() {
        AlarmPreferences settings = openFromTheList();
        change(settings.weatherUpdate, "3600000");
        // With no cityName set, the change starts no service.
        assertEquals(null, shadowOf(app).getNextStartedService());
        prefs().edit().putString("cityName", "Stockholm").commit();
        change(settings.weatherUpdate, "3600000");
        assertEquals(WeatherService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("3600000", prefs().getString("weatherUpdate", null));
    }

    @Test
    public void weatherWikiEntryOpensTheWikiInTheThemeColour() {
        prefs().edit().putInt("themeColors", 0xFF884422).commit();
        AlarmPreferences settings = openFromTheList();
        // tap goes through the list's item click, so the entry's own handling opens the page.
        tap(settings, settings.findPreference("weatherWiki"));
        WeatherWiki page = AddEditCloneTest.follow(settings, WeatherWiki.class);
        assertEquals(0xFF884422, ((ColorDrawable) page.findViewById(R.id.background).getBackground()).getColor());
    }
}
