/*
 * Checks the first start of the native game and the parts around it. These are the night and full
 * screen menu toggles and the preferences that keep them, sharing the best score, the settings
 * screen with its preferences, the about and contribution screens, and the English switch.
 * Activities are built with Robolectric and checked through their views, started intents, window
 * flags, logs and preferences.
 */
package com.galmefen.super2048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Counts the views added to the activity's window manager whose background is a ColorDrawable
     * of the night overlay colour 0x66000000; other views are not counted.
     */
    private static int nightOverlays(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int n = 0;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) view.getBackground()).getColor() == 0x66000000) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void launcherShowsTheBoardScoreBestInstructionAndOnAFirstRunTheHelp() {
        // A plain launch with no stored size opens the 8 by 8 board, with that size's target in
        // the instruction text.
        JavaMainActivity activity = Robolectric.buildActivity(JavaMainActivity.class).setup().get();

        LinearLayout viewLayout = activity.findViewById(R.id.view_layout);
        assertSame(activity.view, viewLayout.getChildAt(0));
        assertEquals(8, activity.view.game.numSquaresX);
        assertEquals(2, Boards.count(activity.view.game));
        assertEquals("0", Boards.text(activity, R.id.score_value));
        assertEquals("0", Boards.text(activity, R.id.best_value));
        assertEquals(activity.getString(R.string.instructions, "4194304"), Boards.text(activity, R.id.instruction_tv));
        // The first run shows the help dialog.
        assertEquals(activity.getString(R.string.help_msg_2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Clearing the latest dialog record means a null after the second launch proves that no
        // help was shown again.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(JavaMainActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuNightModeDimsTheScreenAndASecondChoiceUndoesIt() {
        JavaMainActivity activity = Boards.launch(4).get();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.night_mode));
        assertEquals(1, nightOverlays(activity));
        // The choice is stored under night_mode, and the second choice stores false; reading with
        // the opposite default shows the value was really written.
        assertTrue(prefs.getBoolean("night_mode", false));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.night_mode));
        assertEquals(0, nightOverlays(activity));
        assertEquals(false, prefs.getBoolean("night_mode", true));
    }

    @Test
    public void menuFullScreenSetsTheWindowFlagAndStoresIt() {
        JavaMainActivity activity = Boards.launch(4).get();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.fullscreen));
        // Full screen is a window flag, and the second choice clears it.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(prefs.getBoolean("fullScreen", false));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.fullscreen));
        assertEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void menuShareSendsAChooserWithTheBestScore() {
        JavaMainActivity activity = Boards.launch(4).get();
        activity.view.game.highScore = 4096;

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent sits inside the chooser as its EXTRA_INTENT, and its text carries the
        // best score.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("4096"));
    }

    @Test
    public void settingsScreenHoldsEveryPreferenceAndHelpShowsItsDialog() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each key must resolve to a preference on the settings screen; the key is the assertion
        // message, so a missing one is named in the failure.
        String[] keys = {"night_mode", "use_english", "help", "about", "contribution", "custom_skin",
                "backup", "restore", "UseCustomSkinBg1", "custom_background", "skin", "grid_size",
                "sound_switch", "animation_switch", "gravity_mode", "autorun_interval",
                "corner_setting", "pop_more_tile", "play_mode_timerush"};
        for (String key : keys) {
            assertNotNull(key, settings.findPreference(key));
        }

        Preference help = settings.findPreference("help");
        // Listeners are called directly, as a click or a change would call them.
        help.getOnPreferenceClickListener().onPreferenceClick(help);
        assertEquals(settings.getString(R.string.help_msg_2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Turning the custom background on is logged for analytics.
        Preference useBg = settings.findPreference("UseCustomSkinBg1");
        useBg.getOnPreferenceChangeListener().onPreferenceChange(useBg, true);
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.equals("logEvent click backgrond")));

        Preference about = settings.findPreference("about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionAndTheEmailLineStartsAMail() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line joins the version label and 1.0.
        assertEquals(about.getString(R.string.version) + ": 1.0", Boards.text(about, R.id.about_version));

        about.findViewById(R.id.about_email).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The email line starts a SENDTO intent with a mailto address.
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void contributionScreenOpens() {
        ContributionActivity contribution =
                Robolectric.buildActivity(ContributionActivity.class).setup().get();
        // The contribution text is the first child of the content view.
        ViewGroup content = contribution.findViewById(android.R.id.content);
        assertEquals(contribution.getString(R.string.contribution_desc),
                ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void useEnglishMakesTheNextStartEnglish() {
        // The default locale is global to the JVM, so the one found at the start is put back in
        // finally, even when an assertion fails.
        Locale before = Locale.getDefault();
        try {
            // With the default set to Chinese, only the use_english preference can explain an
            // English configuration and default after launch.
            Locale.setDefault(Locale.CHINA);
            prefs.edit().putBoolean("use_english", true).commit();
            JavaMainActivity activity = Boards.launch(4).get();
            assertEquals(Locale.ENGLISH, activity.getResources().getConfiguration().locale);
            assertEquals(Locale.ENGLISH, Locale.getDefault());
        } finally {
            Locale.setDefault(before);
        }
    }
}
