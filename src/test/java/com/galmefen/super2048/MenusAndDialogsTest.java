/*
 * Robolectric tests that drive the game's pop-up menus, colour and background pickers and
 * backup/restore flow through real activities. They check what lands in the default shared
 * preferences, in started intents, in dialogs and on screen. Values one step commits through the
 * shared prefs field are what the next activity started in the same test reads. Main-looper idling
 * advances time where auto-play or queued toasts must run.
 */
package com.galmefen.super2048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusAndDialogsTest {
    /**
     * Default preferences of the application; Robolectric gives each test a fresh application, so
     * values written in one test do not reach the next.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Takes the next intent from the shadow's queue of started activities, so each call consumes
     * one; with the queue empty, getComponent() is called on null and throws.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Picks a colour in the latest ColorPickerDialog and returns it. */
    private static int pickColor() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The content frame's first child holds rows of swatches; the third swatch of the second
        // row is always tapped, so a layout change that moves it breaks both picker tests.
        ViewGroup rows = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        View swatch = ((ViewGroup) rows.getChildAt(1)).getChildAt(2);
        swatch.performClick();
        // A tap on a swatch must close the dialog as well as choose the colour.
        assertFalse(dialog.isShowing());
        // The swatch's background colour is the value callers compare with the stored preference.
        return ((ColorDrawable) swatch.getBackground()).getColor();
    }

    @Test
    public void gridPopUpResizesTheBoardAndAutoRunPopUpStartsAndStops() {
        JavaMainActivity activity = Boards.launch(4).get();
        Boards.choose(activity, R.id.btn_grid, 2);
        // Entry 2 of the grid chooser must rebuild the game with 5 columns and persist "5" as a
        // String preference, not an int.
        assertEquals(5, activity.view.game.numSquaresX);
        assertEquals("5", prefs.getString("grid_size", ""));

        Button auto = activity.findViewById(R.id.btn_auto);
        Boards.choose(activity, R.id.btn_auto, 0);
        assertEquals(activity.getString(R.string.stop), auto.getText().toString());
        int[][] before = Boards.rows(activity.view.game);
        // One second of looper time lets auto-play act; the whole board is compared, so any move
        // or new tile counts as a change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(java.util.Arrays.deepEquals(before, Boards.rows(activity.view.game)));

        // A second tap on the same button stops auto-play and restores its label.
        auto.performClick();
        assertEquals(activity.getString(R.string.automove), auto.getText().toString());
        int[][] stopped = Boards.rows(activity.view.game);
        // After stopping, another second must leave the board exactly as it was, so no move
        // callbacks may remain queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertArrayEquals(stopped, Boards.rows(activity.view.game));
    }

    @Test
    public void settingsPopUpItemsReachTheirScreens() {
        JavaMainActivity activity = Boards.launch(4).get();
        // Each choice starts one activity and each check consumes that intent, so every check must
        // follow its own choice.
        Boards.choose(activity, R.id.btn_switch, 5);
        assertEquals(LeadboardActivity.class.getName(), startedClass(activity));
        Boards.choose(activity, R.id.btn_switch, 6);
        assertEquals(SettingsActivity.class.getName(), startedClass(activity));
        Boards.choose(activity, R.id.btn_switch, 3);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        Boards.choose(activity, R.id.btn_switch, 4);
        assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        // Entry 0 returns to MainActivity and also finishes this screen, so no choice is made
        // after it.
        Boards.choose(activity, R.id.btn_switch, 0);
        assertEquals(MainActivity.class.getName(), startedClass(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customSkinSavesLabelsAtStopAndPickedColoursAtOnce() {
        ActivityController<CustomSkinActivity> controller =
                Robolectric.buildActivity(CustomSkinActivity.class).setup();
        CustomSkinActivity skin = controller.get();
        ((EditText) skin.findViewById(R.id.custom_skin_edit_8)).setText("Eight");

        skin.findViewById(R.id.custom_skin_tx_color_16).performClick();
        assertEquals(skin.getString(R.string.title_color_picker),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // Picked colours are saved at once, while the label typed for tile 8 is not: its key, with
        // index 3 for 8, stays empty until the activity stops.
        int color = pickColor();
        assertEquals(color, prefs.getInt("custom_skin_tx_color_16", 0));
        assertEquals("", prefs.getString("custom_skin1_3", ""));

        // Pausing and stopping through the controller runs the save of typed labels.
        controller.pause().stop();
        assertEquals("Eight", prefs.getString("custom_skin1_3", ""));
    }

    @Test
    public void customBackgroundResetsPicksAndTheMainScreenTakesItsTransparencies() {
        // Non-default transparencies are stored first, so the reset below has something to change.
        prefs.edit().putInt("scoreBgTP", 40).putInt("btnBgTP", 50).putInt("gridBgTP", 60).commit();
        CustomBgActivity bg = Robolectric.buildActivity(CustomBgActivity.class).setup().get();
        bg.findViewById(R.id.text_color_btn).performClick();
        int color = pickColor();
        assertEquals(color, prefs.getInt("custom_bg_1_txt_color", 0));

        // The default button overwrites the picked colour as well as the three transparencies.
        bg.findViewById(R.id.default_bg_btn).performClick();
        assertEquals(127, prefs.getInt("scoreBgTP", 0));
        assertEquals(127, prefs.getInt("btnBgTP", 0));
        assertEquals(0, prefs.getInt("gridBgTP", -1));
        assertEquals(-7374234, prefs.getInt("custom_bg_1_txt_color", 0));

        // With the custom background on, the main screen must apply the transparencies as
        // background alpha of the score panel and undo button, and the reset text colour to the
        // instruction text.
        prefs.edit().putBoolean("UseCustomSkinBg1", true).putInt("scoreBgTP", 40)
                .putInt("btnBgTP", 50).commit();
        JavaMainActivity activity = Boards.launch(4).get();
        assertEquals(40, activity.findViewById(R.id.cur_score_layout).getBackground().getAlpha());
        assertEquals(50, activity.findViewById(R.id.btn_undo).getBackground().getAlpha());
        assertEquals(-7374234, ((TextView) activity.findViewById(R.id.instruction_tv)).getCurrentTextColor());
        // The grid background takes gridBgTP, 0 here: the gap between cells lets the screen through.
        assertEquals(0, Boards.draw(activity.view).getPixel(2, 2));

        // Recreated after the process died, the screen gets the picked image before onResume.
        bg = Robolectric.buildActivity(CustomBgActivity.class).create().start().get();
        // Delivered to a screen created and started but not resumed, with a null data intent; the
        // image view must stay empty and no exception escape.
        bg.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(null, ((ImageView) bg.findViewById(R.id.bg_img_view)).getDrawable());
    }

    @Test
    public void backupCopiesThePreferencesAndRestorePicksItThroughTheFilePicker() throws Exception {
        // A value is committed, so the prefs file exists and has content to back up and compare.
        prefs.edit().putLong("4_high score temp", 2048).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference backup = settings.findPreference("backup");
        backup.getOnPreferenceClickListener().onPreferenceClick(backup);

        // The count of 1 holds only because this test starts with an empty storage directory.
        File[] backups = new File(Environment.getExternalStorageDirectory(), "Super2048").listFiles();
        assertEquals(1, backups.length);
        File bak = backups[0];
        assertTrue(bak.getName().matches("Super2048_\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.bak"));
        // The default SharedPreferences file: shared_prefs beside the files directory, named after
        // the package plus _preferences.xml.
        File prefsFile = new File(settings.getFilesDir(), "../shared_prefs/" + settings.getPackageName() + "_preferences.xml");
        assertArrayEquals(Files.readAllBytes(prefsFile.toPath()), Files.readAllBytes(bak.toPath()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(bak.getName()));

        Preference restore = settings.findPreference("restore");
        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        // The shadow does not run started activities, so the picker's intent is used to build
        // ExDialog directly.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        ExDialog picker = Robolectric.buildActivity(ExDialog.class, pick.intent).setup().get();
        ListAdapter rows = picker.getListView().getAdapter();
        // Row 0 is the parent-folder entry "..", so the single backup sits at row 1.
        assertEquals("..", ((Map<?, ?>) rows.getItem(0)).get("title"));
        assertEquals(bak.getName(), ((Map<?, ?>) rows.getItem(1)).get("title"));
        picker.getListView().performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        // The picked file comes back as the path of the result intent's data URI.
        assertEquals(bak.getPath(), picked.getData().getPath());

        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // Delivering the result to settings shows a confirmation that names the path.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(bak.getPath()));
        // The dialog's OK ends the process after the copy; the copy itself is run here.
        prefs.edit().putLong("4_high score temp", 1).commit();
        // restoreDatabaseFile must report success, and the prefs file must then equal the backup
        // byte for byte.
        assertTrue(settings.restoreDatabaseFile(settings, true, bak.getPath()));
        assertArrayEquals(Files.readAllBytes(bak.toPath()), Files.readAllBytes(prefsFile.toPath()));
    }

    @Test
    public void filePickerGoesUpAndIntoFoldersAndRestoreRefusesAFileOutsideTheBackupFolder()
            throws Exception {
        // A folder outside the backup folder, in the cache directory, holding one .bak file.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other");
        assertTrue(dir.mkdirs());
        File other = new File(dir, "other.bak");
        Files.write(other.toPath(), new byte[] {1});
        // The data URI sets the picker's start folder and explorer_title its title.
        Intent intent = new Intent().setData(Uri.fromFile(dir)).putExtra("explorer_title", "Pick");
        ExDialog picker = Robolectric.buildActivity(ExDialog.class, intent).setup().get();
        assertEquals("Pick", picker.getTitle().toString());
        // Row 0, "..", climbs to the cache directory; the search for "other" below has no bound
        // and fails only by running off the list.
        picker.getListView().performItemClick(null, 0, 0);
        ListAdapter rows = picker.getListView().getAdapter();
        int position = 0;
        while (!"other".equals(((Map<?, ?>) rows.getItem(position)).get("title"))) {
            position++;
        }
        picker.getListView().performItemClick(null, position, position);
        // Inside the folder, row 0 is again ".." and the file is row 1.
        assertEquals("other.bak", ((Map<?, ?>) picker.getListView().getAdapter().getItem(1)).get("title"));
        // Back leaves the picker without a choice, so the result is RESULT_CANCELED.
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference restore = settings.findPreference("restore");
        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        // A file outside the backup folder is fed in directly; confirming it with the positive
        // button must be refused.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the queued work, so the toast is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.not_valid_backup), ShadowToast.getTextOfLatestToast());
    }
}
