/*
 * Hosts the native 2048 board. It builds a MainView laid out as a square of the screen width,
 * wires the buttons and five popup menus to play-mode, grid, auto-move and settings actions, and
 * forwards keys and whole-screen touches to the game. Each board is stored in the default
 * SharedPreferences under keys built from a play-mode prefix and the grid size, so classic,
 * time-rush, survival and x-tile boards of each size keep separate slots. onResume reapplies night
 * mode, size, skin and settings before load() restores the slot, and onPause calls save(). Timed
 * behaviour runs on main-thread Handlers (auto-move, time-rush countdown, survival spawns), each
 * cancelled by its stop or end method.
 */
package com.galmefen.super2048;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class JavaMainActivity extends Activity {

    // save cur state
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    /**
     * Cell keys for the undo board put this word between the size part and the coordinates. For
     * example, a classic 4x4 cell (1,2) is stored as "4_1 2" and its undo copy as "4_undo1 2".
     */
    public static final String UNDO_GRID = "undo";
    public static final String GAME_STATE = "game state";
    public static final String UNDO_GAME_STATE = "undo game state";
    public static final String CAN_UNDO = "can undo";
    /**
     * changeOldDate() reads this key bare; per-slot copies are keyed with prefix and size.
     */
    public static final String HIGH_SCORE = "high score temp";
    /**
     * Stored as prefix + size + "_score"; for example, "timerush_5_score" holds the score of a 5x5
     * time-rush board and "4_score" the score of a classic 4x4 board.
     */
    public static final String SCORE = "score";
    public static final String UNDO_SCORE = "undo score";

    /**
     * The current board view and its game. restart() and checkSkin() replace it with a new
     * MainView, so any reference to the old view or game taken before those calls is stale
     * afterwards.
     */
    MainView view;
    /**
     * Read once in onCreate from the default display. Only the width is used for the board, which
     * is laid out width by width.
     */
    public static int mScreenWidth = 0;
    public static int mScreenHeight = 0;
    private Typeface mSansFont;
    /**
     * The container that the board view is added to. restart() and checkSkin() remove the old view
     * from it and add the rebuilt one.
     */
    private static LinearLayout mainLayout = null;
    private LinearLayout.LayoutParams mViewllparams;
    private WindowManager mWindowManager;
    /**
     * A translucent full-window overlay used for night mode. It is created on the first night()
     * call and reused after that.
     */
    private TextView mNightView = null;
    /**
     * Whether the overlay is currently treated as shown. checkNightMode() compares it with the
     * night_mode preference and acts only on a difference.
     */
    private boolean mbNightMode = false;

    /**
     * Each handler is created on first use. Each one posts a single runnable that re-posts itself
     * until removeCallbacks cancels it.
     */
    Handler mAutoHandler = null;
    Handler mRushHandler = null;
    Handler mSurvivalHandler = null;
    private boolean isAutoRun = false;

    /**
     * Set from startTimeRush() until endTimeRush(). While it is set, restart() and the Back-key
     * exit skip save(), and the auto and grid buttons cannot be clicked.
     */
    private boolean mIsTimeRush = false;
    /**
     * Seconds left in the running round. rushRunnable decrements it once per second and ends the
     * round when it reaches 0 or less.
     */
    private int mLeftTime = 0;
    private Button mAutoBtn = null;
    private Button mGridBtn = null;
    /**
     * Length of the current or last time-rush round in seconds. It is used for the best-score key
     * and by tryAgainTimeRush().
     */
    public int mRushTime = 0; // unit :second

    private TextView mScoreTv = null;
    private TextView mBestTv = null;

    /**
     * Set by setHighLightRestart(). newGame() and restart() clear it again through
     * setNormalRestart().
     */
    private boolean mFailFlag = false;

    /**
     * The popup menus are built in createPopmenu(). Each menu's item positions are decoded by the
     * listener attached to it.
     */
    private PopMenu mPopTimeMenu = null;
    private PopMenu mPopAutoMenu = null;
    private PopMenu mPopSettingMenu = null;
    private PopMenu mPopGridMenu = null;
    private PopMenu mPopPlayModeMenu = null;

    /**
     * Delay in milliseconds between auto-move steps, taken from the autorun_interval setting. It
     * falls back to 200 when that setting does not parse.
     */
    private int mAutoMoveTime = 200;
    /**
     * Auto strategy read by autoMoveRunnable: 1 is corner, 2 swing, 3 swirl, and any other value
     * plays random moves.
     */
    private int mAutoRunMode = 1;
    /**
     * Direction state shared by the auto strategies. corner() and swing() toggle it between 0 and
     * 1, swirl() cycles it through 0–3, and startAutoMove() resets it to 0.
     */
    private int mDir = 0;
    private TextView mInstructionTv = null;
    private String mRemainTimeText = null;

    final int RC_RESOLVE = 5000;
    final int RC_UNUSED = 5001;

    private boolean mSoundSwitch = false;
    private boolean mbAnimation = true;
    private boolean mbGravity = false;

    /**
     * The active play mode: 1 classic, 2 time rush, 3 survival, 4 x tile. save() and load() turn
     * it into the key prefix "", "timerush_", "survival_" or "x_tile_".
     */
    private int mCurPlayMode = 1;
    /**
     * Move directions (0 up, 1 right, 2 down, 3 left, as in onKeyDown) that corner() plays in two
     * pairs. getCornerSettings() overwrites them from the corner_setting preference.
     */
    private int mCorner1 = 0, mCorner2 = 1, mCorner3 = 2, mCorner4 = 3;

    /**
     * The custom-background flag as it was when the board view was last built. checkSkin()
     * rebuilds the view when the preference no longer matches it.
     */
    private boolean mbUseCustomBg = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so that the layout and every string read below use the forced
        // English locale when that option is on.
        settingLanguage();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        setContentView(R.layout.main);
        // Seeds the preferences that are missing or unparsable before anything below reads them.
        setDefaultConfig();

        // Load the custom font
        mSansFont = Typeface.createFromAsset(getAssets(), "ClearSans-Bold.ttf");
        TextView scoreTitleTv = (TextView) findViewById(R.id.score_title);
        scoreTitleTv.setTypeface(mSansFont);
        TextView bestTitleTv = (TextView) findViewById(R.id.best_title);
        bestTitleTv.setTypeface(mSansFont);

        // Cached because rushRunnable and startTimeRush() prepend it to the remaining seconds on
        // every tick.
        mRemainTimeText = getString(R.string.remain_time_text);

        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        mScreenWidth = d.getWidth();
        mScreenHeight = d.getHeight();
        mScoreTv = (TextView) findViewById(R.id.score_value);
        mBestTv = (TextView) findViewById(R.id.best_value);
        mInstructionTv = (TextView) findViewById(R.id.instruction_tv);

        mbUseCustomBg = settings.getBoolean("UseCustomSkinBg1", false);

        // The view must exist before checkPlayMode(), because setPlayMode() also passes the mode
        // to the view.
        view = new MainView(this);
        checkPlayMode();
        view.hasSaveState = settings.getBoolean("save_state", false);

        // Binding the buttons here fills mAutoBtn and mGridBtn. stopAutoMove(), startSurvival()
        // and endTimeRush() use these buttons, so this must run before any of those methods.
        setBtnAction();
        createPopmenu();

        mainLayout = (LinearLayout) findViewById(R.id.view_layout);
        // Makes the board square at the full screen width; on a 1080-pixel-wide display it is 1080
        // × 1080.
        mViewllparams = new LinearLayout.LayoutParams(mScreenWidth, 1 * mScreenWidth);
        view.setLayoutParams(mViewllparams);
        mainLayout.addView(view);

        AdView mAdView = (AdView) this.findViewById(R.id.adView);
        // Requests made from the emulator are marked as test requests. Other devices send normal
        // requests.
        final String deviceId = AdRequest.DEVICE_ID_EMULATOR;
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceId).build();
        mAdView.loadAd(adRequest);

        // Shows the help dialog on the very first launch only.
        firstRun();

        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_AD_UNIT_ID");

        // The first interstitial load starts here. displayInterstitial() shows the ad once it has
        // loaded.
        AdRequest adRequestFullScreen = new AdRequest.Builder().build();
        // Begin loading your interstitial.
        interstitial.loadAd(adRequestFullScreen);
    }

    private InterstitialAd interstitial;

    /**
     * Shows the interstitial if one has finished loading. Otherwise it starts a new load, so a
     * later call can show that ad.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
    }

    /**
     * Puts an InputListener2 for v on the whole root layout, so swipes anywhere on the screen
     * reach v, not only swipes on the board.
     */
    public void setAllScreenListener(MainView v) {
        LinearLayout all = (LinearLayout) findViewById(R.id.ll_layout);
        all.setOnTouchListener(new InputListener2(v));
    }

    /**
     * Handles key inputs.
     * Arrow keys move the tiles; pressing back twice within two seconds exits
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Direction keys map to move codes 0 up, 1 right, 2 down and 3 left. The menu key and any
        // other key get the default handling, and that result is returned.
        boolean rs = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                view.game.move(0);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                view.game.move(1);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                view.game.move(2);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                view.game.move(3);
                break;
            }
            case KeyEvent.KEYCODE_MENU: {
                rs = super.onKeyDown(keyCode, event);
                break;
            }
            case KeyEvent.KEYCODE_BACK: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The first Back press shows a hint and records the time. A second press
                    // within 2000 ms saves the board (unless a time rush is running) and ends the
                    // process. For example, presses at 10.0 s and 11.5 s exit, while presses at
                    // 10.0 s and 12.5 s only show the hint again.
                    if ((System.currentTimeMillis() - mExitTime) > 2000) {
                        Toast.makeText(getApplicationContext(), getString(R.string.exit_tips),
                                Toast.LENGTH_SHORT).show();
                        mExitTime = System.currentTimeMillis();
                    } else {
                        if (!mIsTimeRush) {
                            save();
                        }
                        finish();
                        System.exit(0);
                    }
                } else {
                    rs = super.onKeyDown(keyCode, event);
                }

                break;
            }
            default:
                rs = super.onKeyDown(keyCode, event);
                break;
        }
        return rs;
    }

    /**
     * Time of the last Back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint.
     */
    private long mExitTime;

    /**
     * Marks the instance state and saves the current game to the preferences
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The board itself is not put in the Bundle; it goes to the preferences through save().
        savedInstanceState.putBoolean("hasState", true);
        save();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onPause() {
        super.onPause();
        save();
    }

    @Override
    protected void onStop() {
        // Stops auto-move and removes any pending survival spawn, so neither runnable fires while
        // the activity is hidden.
        stopAutoMove();
        // onResume starts the survival tile timer again.
        if (mSurvivalHandler != null) {
            mSurvivalHandler.removeCallbacks(survivalRunnable);
        }
        // Removing the overlay also clears mbNightMode. When the stored preference is still on,
        // checkNightMode() in onResume then sees a mismatch and adds the overlay again.
        freeNightView();
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Saves the current state using the preferences
     */
    private void save() {

        // The prefix selects the mode's slot; classic and any other mode number use no prefix.
        String prefix = "";

        if (mCurPlayMode == 2) {
            prefix = "timerush_";
        } else if (mCurPlayMode == 3) {
            prefix = "survival_";
        } else if (4 == mCurPlayMode) {
            prefix = "x_tile_";
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        Tile[][] field = view.game.grid.field;
        Tile[][] undoField = view.game.grid.undoField;

        editor.putInt(WIDTH, field.length);
        editor.putInt(HEIGHT, field.length);
        // Writes one int per cell and one per undo cell, keyed prefix + size + "_" + optional
        // "undo" + x + " " + y. Empty cells are written as 0 so load() can tell them apart from
        // keys never written. For example, a 16 at (2,3) on a 4x4 survival board is written as
        // "survival_4_2 3" = 16.
        for (int xx = 0; xx < field.length; xx++) {
            for (int yy = 0; yy < field[0].length; yy++) {

                if (field[xx][yy] != null) {
                    System.out.println("wxl debug save " + prefix + field.length + "_" + xx + " "
                            + yy);
                    editor.putInt(prefix + field.length + "_" + xx + " " + yy,
                            field[xx][yy].getValue());
                } else {
                    editor.putInt(prefix + field.length + "_" + xx + " " + yy, 0);
                }

                if (undoField[xx][yy] != null) {
                    editor.putInt(prefix + field.length + "_" + UNDO_GRID + xx + " " + yy,
                            undoField[xx][yy].getValue());
                } else {
                    editor.putInt(prefix + field.length + "_" + UNDO_GRID + xx + " " + yy, 0);
                }
            }
        }
        // Scores, undo data and states are also stored per slot, so each mode and size keeps its
        // own high score.
        editor.putLong(prefix + field.length + "_" + SCORE, view.game.score);
        editor.putLong(prefix + field.length + "_" + HIGH_SCORE, view.game.highScore);
        editor.putLong(prefix + field.length + "_" + UNDO_SCORE, view.game.lastScore);
        editor.putBoolean(prefix + field.length + "_" + CAN_UNDO, view.game.canUndo);
        editor.putInt(prefix + field.length + "_" + GAME_STATE, view.game.gameState);
        editor.putInt(prefix + field.length + "_" + UNDO_GAME_STATE, view.game.lastGameState);
        // commit() writes synchronously, so the data reaches storage before save() returns,
        // including on the Back-key path that exits the process right afterwards.
        editor.commit();
    }

    /**
     * Re-applies night mode, skin, saved state and preferences,
     * e.g. after returning from the settings screen
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Adds or removes the night overlay if the preference changed while the activity was away,
        // for example in the settings screen.
        checkNightMode();

        // When checkSize() reports a new grid size, it has already passed the change to
        // switchSizeMode(). In that case the skin check, load and mode resumption below are
        // skipped for this resume.
        if (!checkSize()) {
            // Runs before load() because it may replace the view; loading afterwards puts the
            // saved slot into the new game.
            checkSkin();

            load();
            // Survival continues the saved board without starting a new game. A time-rush round
            // whose time is already used up gets its result shown and is closed. Every other mode
            // only refreshes the goal text.
            if (mCurPlayMode == 3) {
                startSurvival(false);
            } else if (mCurPlayMode == 2) {
                if (mLeftTime <= 0) {
                    long bestScore = checkSaveTimeRushBestScore(view.game.score, mRushTime,
                            view.game.numSquaresX);
                    mInstructionTv.setText(" " + mRushTime + getString(R.string.time_rush_result)
                            + " " + view.game.score + "  " + getString(R.string.best_record) + ": "
                            + bestScore);
                    endTimeRush(true);
                }
            } else {
                setInstructionText();
            }

            // Runs after any view rebuild, so the current game receives the sound, animation,
            // pop-tile and gravity settings.
            loadConfig();

            // Logs the grid size, skin and sound state as one analytics event on each full resume.
            Map<String, String> flurryParm = new HashMap<String, String>();
            flurryParm.put("grid", "" + view.game.numSquaresX);
            flurryParm.put("skin", "" + view.getSkin());
            flurryParm.put("sound", "" + (view.game.getSoundSwitch() ? "on" : "off"));
            FlurryAgent.logEvent("gridAndSkin", flurryParm);
        }
    }

    private void checkNightMode() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isNight = defaultSharedPreferences.getBoolean("night_mode", false);
        // Acts only when the preference differs from the flag, so calling this on every resume
        // never adds the overlay twice.
        if (isNight != mbNightMode) {
            mbNightMode = isNight;
            if (mbNightMode) {
                night();
            } else {
                day();
            }
        }
    }

    /**
     * Applies the custom background look. The root uses a bg1.jpg file from the app folder on
     * external storage if that file exists, otherwise the bundled bg drawable. The score panels
     * and settings button get the scoreBgTP alpha, and the four buttons get btnBgTP.
     */
    private void setCustomSkinTP() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_layout);
        String strPath = Environment.getExternalStorageDirectory()
                + "/Super2048/bg1.jpg";
        File bgFile = new File(strPath);
        if (bgFile.exists()) {
            layout.setBackgroundDrawable(Drawable.createFromPath(strPath));
        } else {
            layout.setBackgroundResource(R.drawable.bg);
        }

        LinearLayout cur_score_layout = (LinearLayout) findViewById(R.id.cur_score_layout);
        // Alpha values run from 0 (invisible) to 255 (opaque); the default 127 is about half
        // opacity.
        int iScoreTp = sp.getInt("scoreBgTP", 127);
        cur_score_layout.getBackground().setAlpha(iScoreTp);

        LinearLayout high_score_layout = (LinearLayout) findViewById(R.id.high_score_layout);
        high_score_layout.getBackground().setAlpha(iScoreTp);

        ImageButton btn_switch = (ImageButton) findViewById(R.id.btn_switch);
        btn_switch.getBackground().setAlpha(iScoreTp);

        int iBtnBgTP = sp.getInt("btnBgTP", 127);

        Button btn_grid = (Button) findViewById(R.id.btn_grid);
        btn_grid.getBackground().setAlpha(iBtnBgTP);
        Button btn_auto = (Button) findViewById(R.id.btn_auto);
        btn_auto.getBackground().setAlpha(iBtnBgTP);
        Button btn_timerush = (Button) findViewById(R.id.btn_timerush);
        btn_timerush.getBackground().setAlpha(iBtnBgTP);
        Button btn_undo = (Button) findViewById(R.id.btn_undo);
        btn_undo.getBackground().setAlpha(iBtnBgTP);

        // The fallback text colour is the same opaque colour that setNormalSkinTP() applies.
        int txtColor = sp.getInt("custom_bg_1_txt_color", 0xff8f7a66);
        mInstructionTv.setTextColor(txtColor);
    }

    /**
     * Restores the default look: no root background, fully opaque (255) panels and buttons, and
     * the default text colour.
     */
    private void setNormalSkinTP() {
        ((LinearLayout) findViewById(R.id.ll_layout)).setBackgroundDrawable(null);
        LinearLayout cur_score_layout = (LinearLayout) findViewById(R.id.cur_score_layout);
        cur_score_layout.getBackground().setAlpha(255);

        LinearLayout high_score_layout = (LinearLayout) findViewById(R.id.high_score_layout);
        high_score_layout.getBackground().setAlpha(255);

        ImageButton btn_switch = (ImageButton) findViewById(R.id.btn_switch);
        btn_switch.getBackground().setAlpha(255);

        Button btn_grid = (Button) findViewById(R.id.btn_grid);
        btn_grid.getBackground().setAlpha(255);
        Button btn_auto = (Button) findViewById(R.id.btn_auto);
        btn_auto.getBackground().setAlpha(255);
        Button btn_timerush = (Button) findViewById(R.id.btn_timerush);
        btn_timerush.getBackground().setAlpha(255);
        Button btn_undo = (Button) findViewById(R.id.btn_undo);
        btn_undo.getBackground().setAlpha(255);
        mInstructionTv.setTextColor(0xff8f7a66);
    }

    /**
     * Rebuilds the board view when the skin setting differs from the view's skin, when skin 5 is
     * chosen, when the custom-background flag changed, or whenever the custom background is on.
     * The old game is dropped, so the caller must call load() afterwards, as onResume does.
     * Exceptions are printed and otherwise ignored.
     */
    private void checkSkin() {
        try {
            boolean bUseBg = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "UseCustomSkinBg1", false);
            if ((getSkinType() != view.getSkin()) || (getSkinType() == 5)
                    || mbUseCustomBg != bUseBg || bUseBg) {
                mbUseCustomBg = bUseBg;
                view.game = null;
                mainLayout.removeView(view);
                mainLayout.invalidate();
                view = null;
                view = new MainView(this);
                view.setLayoutParams(mViewllparams);
                mainLayout.addView(view);
                mainLayout.invalidate();
            }

            // The transparency step runs on every call, whether or not the view was rebuilt.
            if (mbUseCustomBg) {
                setCustomSkinTP();
            } else {
                setNormalSkinTP();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the mode from preferences and restores that mode's slot for the current board size
     * into view.game. A missing cell key reads as -1 and leaves the cell untouched, 0 empties the
     * cell, and a positive value places a new Tile. Score, undo score, undo flag and both states
     * fall back to their current values when missing.
     */
    public void load() {
        String prefix = "";
        mCurPlayMode = getPlayMode();
        // Stopping all animations
        view.game.aGrid.cancelAnimations();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The live grid length picks the slot. For example, a 5x5 board in x-tile mode reads keys
        // that start with "x_tile_5_".
        int size = view.game.grid.field.length;
        if (2 == mCurPlayMode) {
            prefix = "timerush_";
        } else if (3 == mCurPlayMode) {
            prefix = "survival_";
        } else if (4 == mCurPlayMode) {
            prefix = "x_tile_";
        }

        for (int xx = 0; xx < view.game.grid.field.length; xx++) {
            for (int yy = 0; yy < view.game.grid.field[0].length; yy++) {
                int value = settings.getInt(prefix + size + "_" + xx + " " + yy, -1);
                if (value > 0) {
                    view.game.grid.field[xx][yy] = new Tile(xx, yy, value);
                } else if (value == 0) {
                    view.game.grid.field[xx][yy] = null;
                }
                int undoValue = settings.getInt(prefix + size + "_" + UNDO_GRID + xx + " " + yy, -1);
                if (undoValue > 0) {
                    view.game.grid.undoField[xx][yy] = new Tile(xx, yy, undoValue);
                } else if (undoValue == 0) {
                    view.game.grid.undoField[xx][yy] = null;
                }
            }
        }
        view.game.score = settings.getLong(prefix + size + "_" + SCORE, view.game.score);
        // Unlike the other fields, a missing high score resets to 0 instead of keeping the current
        // value, so each slot shows only its own record.
        view.game.highScore = settings.getLong(prefix + size + "_" + HIGH_SCORE, 0);
        view.game.lastScore = settings.getLong(prefix + size + "_" + UNDO_SCORE, view.game.lastScore);
        view.game.canUndo = settings.getBoolean(prefix + size + "_" + CAN_UNDO, view.game.canUndo);
        view.game.gameState = settings.getInt(prefix + size + "_" + GAME_STATE, view.game.gameState);
        view.game.lastGameState = settings
                .getInt(prefix + size + "_" + UNDO_GAME_STATE, view.game.lastGameState);
    }

    /**
     * Reads the settings into fields and pushes them into the game and view. All reads sit in one
     * try block, in order. If one fails, for example a non-numeric autorun_interval, the later
     * values keep their defaults (sound off, animation on, gravity off, two pop tiles), the
     * interval becomes 200 ms and the auto mode becomes 1.
     */
    public void loadConfig() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bSound = false;
        boolean bAnimation = true;
        boolean bGravity = false;
        int popTileNum = 2;
        try {
            mAutoMoveTime = Integer.parseInt(sp.getString("autorun_interval", "200"));
            bSound = sp.getBoolean("sound_switch", false);
            bAnimation = sp.getBoolean("animation_switch", true);
            bGravity = sp.getBoolean("gravity_mode", false);
            popTileNum = Integer.valueOf(sp.getString("pop_more_tile", "2"));

            // Placed inside the try so that a parse failure above skips the corner update as well.
            getCornerSettings();
        } catch (Exception e) {
            mAutoMoveTime = 200;
            mAutoRunMode = 1;
            e.printStackTrace();
        }
        mSoundSwitch = bSound;
        view.game.setSoundSwitch(mSoundSwitch);
        mbAnimation = bAnimation;
        view.game.setAnimation(mbAnimation);
        view.game.setPopTileNum(popTileNum);
        mbGravity = bGravity;
        view.setGravity(mbGravity);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Sends a text containing the current game's high score and the store page link through the
     * system chooser, then logs an analytics event.
     */
    public void share() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this fun and addictive puzzle game!");

        String playUrl = "http://zhushou.360.cn/detail/index/soft_id/201483556";

        // The share_score resource is used as a format string with the high score as its only
        // argument.
        String msg = String.format(getString(R.string.share_score), view.game.highScore);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg + ": " + playUrl);
        startActivity(Intent.createChooser(shareIntent, "Choose..."));

        FlurryAgent.logEvent("Click Share Menu");
    }

    /**
     * Each item is handled here and false is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.restart:
                restartDialog();
                break;
            case R.id.share:
                share();
                break;
            case R.id.fullscreen:
                fullScreenChange();
                break;
            case R.id.autorun:
                // The same menu item starts auto-move when it is stopped and stops it when it is
                // running.
                if (!isAutoRun) {
                    startAutoMove();
                } else {
                    stopAutoMove();
                }
                break;
            case R.id.exit:
                finish();
                break;
            case R.id.x4:
                switchSizeMode(4);
                break;
            case R.id.x5:
                switchSizeMode(5);
                break;
            case R.id.x6:
                switchSizeMode(6);
                break;
            case R.id.x8:
                switchSizeMode(8);
                break;
            case R.id.night_mode:
                changeNightMode();
                break;
            case R.id.settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Acts only when the stored numX (8 when unset) differs from size. It then stores size for
     * both axes, rebuilds the view through restart(), updates the goal text and loads that size's
     * saved slot. A second call with the same size does nothing.
     */
    private void switchSizeMode(int size) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings.getInt("numX", 8) != size) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("numX", size);
            editor.putInt("numY", size);
            editor.commit();

            restart();
            setInstructionText();
            load();
        }
    }

    /**
     * Toggles full screen based on the stored fullScreen flag. It sets or clears FLAG_FULLSCREEN
     * together with FLAG_LAYOUT_NO_LIMITS, then stores the flipped flag so the next call reverses
     * the change.
     */
    public void fullScreenChange() {
        SharedPreferences mPreferences;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean fullScreen = mPreferences.getBoolean("fullScreen", false);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (fullScreen) {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            mPreferences.edit().putBoolean("fullScreen", false).commit();
        } else {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            mPreferences.edit().putBoolean("fullScreen", true).commit();
        }
    }

    /**
     * Resets only the game inside the existing view, unlike restart(). Auto-move stops, the
     * time-out and survival-fail markers are cleared, and the sound, animation and gravity
     * settings are applied again.
     */
    private void newGame() {

        stopAutoMove();
        view.game.newGame();
        view.mTimeOut = false;
        view.mSurvivalFail = false;

        view.game.setSoundSwitch(mSoundSwitch);
        view.game.setAnimation(mbAnimation);
        view.setGravity(mbGravity);

        // A fail highlight set during the last game is cleared for the new one.
        if (mFailFlag) {
            setNormalRestart();
        }
    }

    /**
     * Saves the current slot unless a time rush is running, replaces the board view with a new
     * MainView, and applies the settings again. Time-rush and survival then end and the mode falls
     * back to classic; x tile is kept.
     */
    private void restart() {
        getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (!mIsTimeRush) {
            save();
        }

        // Auto-move stops before the view is dropped, so its runnable does not act on the
        // discarded game.
        stopAutoMove();
        view.game = null;
        mainLayout.removeView(view);
        mainLayout.invalidate();
        view = null;
        view = new MainView(this);
        view.setLayoutParams(mViewllparams);
        mainLayout.addView(view);
        mainLayout.invalidate();

        view.game.setSoundSwitch(mSoundSwitch);
        view.game.setAnimation(mbAnimation);
        view.setGravity(mbGravity);

        if (mFailFlag) {
            setNormalRestart();
        }

        // Timed modes end and fall back to classic; x tile is kept.
        if (mCurPlayMode == 2 || mCurPlayMode == 3) {
            // endSurival() does nothing unless a survival run is active, so it is called whenever
            // either timed mode is active.
            endSurival(false);
            if (mIsTimeRush) {
                endTimeRush(false);
            }
            mCurPlayMode = 1;
            setPlayMode(mCurPlayMode);
        }
        setInstructionText();
    }

    /**
     * Schedules the first auto step after mAutoMoveTime ms. autoMoveRunnable then re-posts itself
     * until stopAutoMove() removes it. The time-out and survival-fail markers are cleared and the
     * button switches to its stop label.
     */
    public void startAutoMove() {
        if (mAutoHandler == null)
            mAutoHandler = new Handler();
        isAutoRun = true;
        view.game.setIsAutoRun(true);
        // Resetting the direction makes each run start the same pattern; swirl's first move, for
        // example, is right.
        mDir = 0;
        mAutoHandler.postDelayed(autoMoveRunnable, mAutoMoveTime);
        view.mTimeOut = false;
        view.mSurvivalFail = false;
        mAutoBtn.setText(getString(R.string.stop));
        view.invalidate();
        view.refreshLastTime = true;

        FlurryAgent.logEvent("StartAutoMove");
    }

    /**
     * Removes the pending auto step and restores the button label. The null check lets this run
     * before any auto-move was ever started, as newGame() and onStop() do.
     */
    public void stopAutoMove() {
        if (mAutoHandler != null)
            mAutoHandler.removeCallbacks(autoMoveRunnable);
        isAutoRun = false;
        view.game.setIsAutoRun(false);
        mAutoBtn.setText(getString(R.string.automove));
    }

    /**
     * One auto step: plays the strategy chosen by mAutoRunMode, then schedules the next step
     * mAutoMoveTime ms later.
     */
    Runnable autoMoveRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAutoRunMode == 1) {
                corner();
            } else if (mAutoRunMode == 2) {
                swing();
            } else if (mAutoRunMode == 3) {
                swirl();
            } else {
                random();
            }
            mAutoHandler.postDelayed(this, mAutoMoveTime);
        }
    };

    /**
     * Math.random() * 4, cast to int, gives 0, 1, 2 or 3 with equal chance.
     */
    public void random() {
        view.game.move((int) (Math.random() * 4));
    }

    /**
     * Plays one pair of moves: mCorner1 then mCorner2 when mDir is 0, mCorner3 then mCorner4 when
     * it is 1. If the last step left the board unchanged (game.moved is false), the pair switches
     * first. With corner type 1 the pairs are up+left and up+right. The 20 ms sleep between the
     * two moves blocks the thread that runs the step.
     */
    public void corner() {
        if (!view.game.moved)
            mDir = 1 - mDir;
        if (mDir == 0) {
            view.game.move(mCorner1);
            try {
                Thread.sleep(20);
                view.game.move(mCorner2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            view.game.move(mCorner3);
            try {
                Thread.sleep(20);
                view.game.move(mCorner4);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays up then down, or right then left, and switches to the other pair whenever the last
     * move changed nothing on the board.
     */
    public void swing() {
        if (!view.game.moved)
            mDir = 1 - mDir;
        if (mDir == 0) {
            view.game.move(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            view.game.move(2);
        } else {
            view.game.move(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            view.game.move(3);
        }
    }

    /**
     * Steps one direction clockwise each call. Starting from mDir = 0 the moves are right, down,
     * left, up, right, and so on.
     */
    public void swirl() {
        mDir = (mDir + 1) % 4;
        view.game.move(mDir);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu item's title offers the opposite of the current mode: "day" while night mode is
        // on.
        MenuItem Item = menu.findItem(R.id.night_mode);
        Item.setTitle(mbNightMode ? R.string.day_mode : R.string.night_mode);

        return super.onPrepareOptionsMenu(menu);
    }

    // Set the score text to the current score
    public void setScoreText(long score, long bestScore) {
        // Called with both values so the current score and the best score are refreshed together.
        mScoreTv.setText("" + score);
        mBestTv.setText("" + bestScore);
    }

    // These handle the buttons from the xml file
    private void setBtnAction() {
        // Auto move button
        Button btnAuto = (Button) findViewById(R.id.btn_auto);
        btnAuto.setTypeface(mSansFont);
        btnAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While auto-move runs, a tap stops it; otherwise the tap opens the strategy menu
                // under the button.
                if (isAutoRun) {
                    stopAutoMove();
                } else {
                    mPopAutoMenu.showAsDropDown(v);
                }
            }
        });
        // Kept so startTimeRush(), startSurvival() and their end methods can lock and unlock the
        // button, and so auto-move can change its label.
        mAutoBtn = btnAuto;

        // This button opens the play-mode menu, not the time menu.
        Button btnRush = (Button) findViewById(R.id.btn_timerush);
        btnRush.setTypeface(mSansFont);
        btnRush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopPlayModeMenu.showAsDropDown(v);
            }
        });

        // Board size button
        Button btnGrid = (Button) findViewById(R.id.btn_grid);
        btnGrid.setTypeface(mSansFont);
        btnGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopGridMenu.showAsDropDown(v);
            }
        });
        // Kept so the timed modes can lock and unlock the grid button.
        mGridBtn = btnGrid;

        // setting button
        ImageButton btnSetting = (ImageButton) findViewById(R.id.btn_switch);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopSettingMenu.showAsDropDown(v);
            }
        });

        // undo button
        Button btnUndo = (Button) findViewById(R.id.btn_undo);
        btnUndo.setTypeface(mSansFont);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
    }

    public Typeface getSansTypeface() {
        return mSansFont;
    }

    // This is the restart dialog used by the menu and by the settings popup
    private void restartDialog() {

        // Logs the tap, then asks for confirmation before resetting anything.
        FlurryAgent.logEvent("Click Restart Menu");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.restart_tips))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        try {
                            // A changed skin needs a new view, so restart() runs; otherwise only
                            // the game is reset. If the skin check throws, a plain new game is
                            // started instead.
                            if (getSkinType() != view.getSkin()) {
                                restart();
                            } else {
                                newGame();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            newGame();
                        }
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * The fail flag is only a marker; newGame() and restart() clear it again.
     */
    public void setHighLightRestart() {
        mFailFlag = true;
    }

    public void setNormalRestart() {
        mFailFlag = false;
    }

    /**
     * Menu positions 0–5 map to grid sizes 3–8. setGridSize() stores the choice and switches the
     * board only when the size differs.
     */
    AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    setGridSize(3);
                    FlurryAgent.logEvent("setGridSize_3");
                    break;
                case 1:
                    setGridSize(4);
                    FlurryAgent.logEvent("setGridSize_4");
                    break;
                case 2:
                    setGridSize(5);
                    FlurryAgent.logEvent("setGridSize_5");
                    break;
                case 3:
                    setGridSize(6);
                    FlurryAgent.logEvent("setGridSize_6");
                    break;
                case 4:
                    setGridSize(7);
                    FlurryAgent.logEvent("setGridSize_7");
                    break;
                case 5:
                    setGridSize(8);
                    FlurryAgent.logEvent("setGridSize_8");
                    break;
                default:
                    break;
            }
            mPopGridMenu.dismiss();
        }
    };

    /**
     * Position 0 toggles corner mode on and off. Positions 1–3 select swing, swirl or random and
     * start auto-move even if it is already running. Position 4 stops auto-move.
     */
    AdapterView.OnItemClickListener autoItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    if (!isAutoRun) {
                        mAutoRunMode = 1;
                        startAutoMove();
                    } else {
                        stopAutoMove();
                    }
                    break;
                case 1:
                    mAutoRunMode = 2;
                    startAutoMove();
                    break;
                case 2:
                    mAutoRunMode = 3;
                    startAutoMove();
                    break;
                case 3:
                    mAutoRunMode = 4;
                    startAutoMove();
                    break;
                // With no break, this case falls through to default, which only breaks.
                case 4: {
                    if (isAutoRun) {
                        stopAutoMove();
                    }
                }
                default:
                    break;
            }
            mPopAutoMenu.dismiss();
        }
    };

    /**
     * Positions map to 30, 60, 120, 200, 300 or 600 seconds; any other position keeps the previous
     * mRushTime. The current slot is saved before startTimeRush() loads and resets the board.
     */
    AdapterView.OnItemClickListener timeItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    mRushTime = 30;
                    break;
                case 1:
                    mRushTime = 60;
                    break;
                case 2:
                    mRushTime = 120;
                    break;
                case 3:
                    mRushTime = 200;
                    break;
                case 4:
                    mRushTime = 300;
                    break;
                case 5:
                    mRushTime = 600;
                    break;
                default:
                    break;
            }
            save();
            startTimeRush(mRushTime);
            mPopTimeMenu.dismiss();
        }
    };

    /**
     * Choosing the mode that is already active does nothing. The board is saved only when leaving
     * classic or x tile; leaving time rush or survival starts the new mode without saving.
     */
    AdapterView.OnItemClickListener playModeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    if (mCurPlayMode != 1) {
                        if (mCurPlayMode == 4) {
                            save();
                        }
                        playClassic();
                    }
                    break;
                case 1:
                    if (mCurPlayMode != 2) {
                        if (mCurPlayMode == 4 || mCurPlayMode == 1) {
                            save();
                        }
                        playTimeRush();
                    }
                    break;
                case 2:
                    if (mCurPlayMode != 3) {
                        if (mCurPlayMode == 4 || mCurPlayMode == 1) {
                            save();
                        }
                        playSurvival();
                    }
                    break;
                case 3:
                    if (mCurPlayMode != 4) {
                        if (mCurPlayMode == 1) {
                            save();
                        }
                        playXtiles();
                    }
                    break;
                // Position 4 only opens settings and keeps the current mode.
                case 4: {
                    startActivity(new Intent(JavaMainActivity.this, SettingsActivity.class));
                }
                break;
                default:
                    break;
            }
            mPopPlayModeMenu.dismiss();
        }
    };

    AdapterView.OnItemClickListener settingsItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 switches to the other game activity and finishes this one. The remaining
            // positions open dialogs, the share chooser, the rating page, feedback, leaderboards
            // or settings.
            switch (position) {
                case 0:
                    FlurryAgent.logEvent("Click Html5 Mode Menu");
                    startActivity(new Intent(JavaMainActivity.this, MainActivity.class));
                    finish();
                    break;
                case 1:
                    restartDialog();
                    break;
                case 2:
                    share();
                    break;
                case 3:
                    rate();
                    break;
                case 4:
                    feedback();
                    break;
                case 5:
                    startActivity(new Intent(JavaMainActivity.this, LeadboardActivity.class));
                    break;
                case 6:
                    startActivity(new Intent(JavaMainActivity.this, SettingsActivity.class));
                    break;
                default:
                    break;
            }
            mPopSettingMenu.dismiss();
        }
    };

    /**
     * The order of items in each array must match the positions that the listener attached to that
     * menu handles.
     */
    private void createPopmenu() {
        mPopGridMenu = new PopMenu(this);
        mPopGridMenu.addItems(new String[] {
                getString(R.string.x3), getString(R.string.x4),
                getString(R.string.x5), getString(R.string.x6),
                getString(R.string.x7), getString(R.string.x8)
        });
        mPopGridMenu.setOnItemClickListener(gridItemClickListener);

        mPopAutoMenu = new PopMenu(this);
        mPopAutoMenu.addItems(new String[] {
                getString(R.string.corner),
                getString(R.string.swing),
                getString(R.string.swirl),
                getString(R.string.random),
                getString(R.string.stop)
        });
        mPopAutoMenu.setOnItemClickListener(autoItemClickListener);

        mPopTimeMenu = new PopMenu(this);
        mPopTimeMenu.addItems(new String[] {
                getString(R.string.s30), getString(R.string.s60),
                getString(R.string.s120), getString(R.string.s200),
                getString(R.string.s300), getString(R.string.s600)
        });
        mPopTimeMenu.setOnItemClickListener(timeItemClickListener);

        mPopSettingMenu = new PopMenu(this);
        mPopSettingMenu.addItems(new String[] {
                getString(R.string.html5),
                getString(R.string.restart),
                getString(R.string.share),
                getString(R.string.rate),
                getString(R.string.feedback),
                getString(R.string.leaderboards),
                getString(R.string.settings)
        });
        mPopSettingMenu.setOnItemClickListener(settingsItemClickListener);

        mPopPlayModeMenu = new PopMenu(this);
        mPopPlayModeMenu.addItems(new String[] {
                getString(R.string.classic),
                getString(R.string.timerush),
                getString(R.string.survival),
                getString(R.string.x_tile),
                getString(R.string.settings)
        });
        mPopPlayModeMenu.setOnItemClickListener(playModeItemClickListener);

    }

    /**
     * Seeds preference defaults: animation on, a 200 ms auto interval, a 30 s time rush, 2 pop
     * tiles, auto mode 3, grid size 8 and corner setting 1. Each try block writes its own
     * fallbacks when a stored value does not parse.
     */
    private void setDefaultConfig() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        // Writes true when the key is missing or already true; a stored false is left as it is.
        if (sp.getBoolean("animation_switch", true)) {
            editor.putBoolean("animation_switch", true).commit();
        }

        try {
            String interval = sp.getString("autorun_interval", "0");
            int time = Integer.parseInt(interval);
            if (time == 0) {
                editor.putString("autorun_interval", "200");
                editor.commit();
            }
            String timerushTime = sp.getString("play_mode_timerush", "0");
            if (timerushTime == "0") {
                editor.putString("play_mode_timerush", "30");
                editor.commit();
            }

            String turningPoint = sp.getString("pop_more_tile", "0");
            if (turningPoint == "0") {
                editor.putString("pop_more_tile", "2");
                editor.commit();
            }
            // A stored time-rush or survival mode is reset to classic, so a new launch starts in
            // classic or x tile.
            int p = sp.getInt("play_mode_current", 1);
            if (p == 2 || p == 3) {
                editor.putInt("play_mode_current", 1);
                editor.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
            editor.putString("autorun_interval", "200");
            editor.putString("play_mode_timerush", "30");
            editor.putString("pop_more_tile", "2");
            editor.commit();
        }

        // 100 is the marker for an unset auto mode, which is then replaced by mode 3.
        try {
            String autoMode = sp.getString("autorun_mod", "100");
            int mode = Integer.parseInt(autoMode);
            if (mode == 100) {
                editor.putString("autorun_mod", "3");
                editor.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
            editor.putString("autorun_mod", "3");
            editor.commit();
        }
        // 0 is the marker for an unset grid size, which is then replaced by 8.
        try {
            String autoMode = sp.getString("grid_size", "0");
            int size = Integer.parseInt(autoMode);
            if (size == 0) {
                editor.putString("grid_size", "8");
                editor.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
            editor.putString("grid_size", "8");
            editor.commit();
        }
        try {
            String corner = sp.getString("corner_setting", "1");
            if (corner == "1") {
                editor.putString("corner_setting", "1");
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            editor.putString("corner_setting", "1");
            editor.commit();
        }
    }

    /**
     * Opens an email draft to the support address with the feedback title and the app's version
     * name in the subject. If the version lookup fails, the subject ends with a bare " v". A
     * failure to start the draft is printed and ignored.
     */
    public void feedback() {
        String versionName = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
        i.putExtra(Intent.EXTRA_EMAIL, "support@mail.example");
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feed_back) + " v"
                + versionName);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store page in a viewer; a missing handler is caught and printed. The analytics
     * event is logged either way.
     */
    public void rate() {
        Intent i;
        i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://zhushou.360.cn/detail/index/soft_id/201483556"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FlurryAgent.logEvent("Click Rate Menu");
    }

    /**
     * Returns the skin number from the skin setting. A stored 0, or a value that does not parse,
     * is replaced by 1 and written back, so later calls return 1.
     */
    public int getSkinType() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int skin;
        try {
            skin = Integer.valueOf(settings.getString("skin", "0"));
            if (skin == 0) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("skin", "1");
                editor.commit();
                skin = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("skin", "1");
            editor.commit();
            skin = 1;
        }
        return skin;
    }

    /**
     * Starts a round only when none is running or the last one has used up its time; a call during
     * a live round is ignored. It locks the auto and grid buttons, loads the current slot, starts
     * a new game, and schedules the first tick one second later. With second = 60, for example,
     * the display starts at 60 and counts down to 0 over 60 ticks.
     */
    public void startTimeRush(int second) {
        if (mRushHandler == null)
            mRushHandler = new Handler();
        if (!mIsTimeRush || mLeftTime <= 0) {
            mLeftTime = second;
            mRushTime = second;
            mAutoBtn.setClickable(false);
            mGridBtn.setClickable(false);
            mInstructionTv.setText(" " + mRemainTimeText + " " + mLeftTime);

            mIsTimeRush = true;
            // load() runs before newGame(), so the slot's saved values are read in before the new
            // game starts.
            load();
            newGame();
            mRushHandler.postDelayed(rushRunnable, 1000);

            Map<String, String> Parm = new HashMap<String, String>();
            Parm.put("timeRushTime", "" + mRushTime);
            FlurryAgent.logEvent("gridAndSkin", Parm);
        }
    }

    /**
     * Cancels the countdown and unlocks the buttons. Only a true timeout flags the view as timed
     * out, so switching modes ends a round without the time-out display.
     */
    public void endTimeRush(boolean timeout) {

        if (mRushHandler != null)
            mRushHandler.removeCallbacks(rushRunnable);
        mAutoBtn.setClickable(true);
        mGridBtn.setClickable(true);
        mIsTimeRush = false;
        view.mTimeOut = timeout;
        view.invalidate();
    }

    // unit :second
    private long checkSaveTimeRushBestScore(long score, int time, int size) {
        // Keeps one best score per grid size and round length under "time_rush_<size>_<seconds>",
        // for example "time_rush_4_60". Returns the stored best or the new one. A zero score, a
        // size below 3 or a non-positive time returns 0 and leaves storage untouched.
        long bestScore = 0;
        if (score > 0 && size >= 3 && time > 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String key = "time_rush_" + size + "_" + time;
            bestScore = sp.getLong(key, 0);
            if (score > bestScore) {
                bestScore = score;
                sp.edit().putLong(key, bestScore).commit();
            }
        }
        return bestScore;
    }

    /**
     * Keeps one survival best per grid size under "survival_<size>_best", for example
     * "survival_6_best". Returns 0 without storing anything when the score is 0 or the size is
     * below 3.
     */
    private long checkSaveSurivalBestScore(long score, int size) {
        long bestScore = 0;
        if (score > 0 && size >= 3) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String key = "survival_" + size + "_best";
            bestScore = sp.getLong(key, 0);
            if (score > bestScore) {
                bestScore = score;
                sp.edit().putLong(key, bestScore).commit();
            }
        }
        return bestScore;
    }

    /**
     * Loads a board stored under bare keys that have no mode prefix and no size. It acts only
     * while the bare HIGH_SCORE key exists, and deletes that key afterwards so a second call does
     * nothing. Cells whose key is missing stay unchanged. Returns true when data was loaded.
     */
    public boolean changeOldDate() {
        boolean bNew = false;
        view.game.aGrid.cancelAnimations();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 marks the key as absent, because a stored high score is never negative.
        long oldHighScore = settings.getLong(HIGH_SCORE, -1);
        if (oldHighScore >= 0) {

            for (int xx = 0; xx < view.game.grid.field.length; xx++) {
                for (int yy = 0; yy < view.game.grid.field[0].length; yy++) {
                    int value = settings.getInt(xx + " " + yy, -1);
                    if (value > 0) {
                        view.game.grid.field[xx][yy] = new Tile(xx, yy, value);
                    } else if (value == 0) {
                        view.game.grid.field[xx][yy] = null;
                    }
                    int undoValue = settings.getInt(UNDO_GRID + xx + " " + yy, -1);
                    if (undoValue > 0) {
                        view.game.grid.undoField[xx][yy] = new Tile(xx, yy, undoValue);
                    } else if (undoValue == 0) {
                        view.game.grid.undoField[xx][yy] = null;
                    }
                }
            }
            view.game.score = settings.getLong(SCORE, view.game.score);
            view.game.highScore = settings.getLong(HIGH_SCORE, view.game.highScore);
            view.game.lastScore = settings.getLong(UNDO_SCORE, view.game.lastScore);
            view.game.canUndo = settings.getBoolean(CAN_UNDO, view.game.canUndo);
            view.game.gameState = settings.getInt(GAME_STATE, view.game.gameState);
            view.game.lastGameState = settings.getInt(UNDO_GAME_STATE, view.game.lastGameState);

            SharedPreferences.Editor editor = settings.edit();
            editor.remove(HIGH_SCORE);
            editor.commit();

            bNew = true;
        }

        return bNew;
    }

    /**
     * Shows a message with a single OK button that only closes the dialog.
     */
    private void createDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    private void help() {
        String msg2 = getString(R.string.help_msg_2);
        createDialog(msg2);
    }

    /**
     * first_run is committed before the help dialog appears, so the help shows on the first launch
     * only, even if displaying it throws.
     */
    private void firstRun() {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int first_run = mPreferences.getInt("first_run", 0);
        if (first_run == 0) {
            try {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putInt("first_run", 1);
                editor.commit();

                help();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares the grid_size setting (default 8) with the live board size and calls
     * switchSizeMode() on a mismatch, returning true in that case. A value that does not parse is
     * printed and treated as no change.
     */
    private boolean checkSize() {
        boolean bChanged = false;
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String strSize = defaultSharedPreferences.getString("grid_size", "8");
            int size = Integer.valueOf(strSize);
            if (size != view.game.numSquaresX) {
                switchSizeMode(size);
                bChanged = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bChanged;
    }

    /**
     * Accepts only sizes 3–8. The choice is stored even when it equals the current size, but the
     * board is switched only when it differs.
     */
    private void setGridSize(int size) {
        if (size >= 3 && size <= 8) {
            try {
                SharedPreferences defaultSharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(this);
                defaultSharedPreferences.edit().putString("grid_size", "" + size).commit();
                if (size != view.game.numSquaresX) {
                    switchSizeMode(size);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The game itself restores its undo board and score.
     */
    public void undo() {
        view.game.revertUndoState();
    }

    /**
     * Adds a full-window view on top of the activity, tinted 0x66000000 (black at alpha 0x66,
     * about 40 percent). FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let keys and touches pass
     * through to the game. A failed add is printed and ignored.
     */
    private void night() {
        if (mNightView == null) {
            mNightView = new TextView(this);
            mNightView.setBackgroundColor(0x66000000);
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.BOTTOM;
        lp.y = 10;

        try {
            mWindowManager.addView(mNightView, lp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the overlay if it was ever created. Removing a view that is not attached throws, and
     * that exception is caught.
     */
    private void day() {
        if (mNightView != null) {
            try {
                mWindowManager.removeView(mNightView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the overlay only while night mode is flagged. The flag is cleared only when the
     * removal succeeds.
     */
    private void freeNightView() {
        if (mbNightMode) {
            try {
                mWindowManager.removeView(mNightView);
                mbNightMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flips the flag and stores it as night_mode, so the next checkNightMode() agrees with it,
     * then adds or removes the overlay.
     */
    private void changeNightMode() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mbNightMode = !mbNightMode;
        sp.edit().putBoolean("night_mode", mbNightMode).commit();
        if (mbNightMode) {
            night();
        } else {
            day();
        }
    }

    /**
     * Reports whether auto-move is currently scheduled.
     */
    public boolean getAutorunState() {
        return isAutoRun;
    }

    /**
     * Shows the endless-mode text when gameState is 2. Otherwise it formats the goal for the board
     * size: 3x3 targets 512 (256 in x-tile mode), 4x4 2048, 5x5 8192, 6x6 32768, 7x7 131072, and
     * 8x8 or any other size 4194304. The number is shown through the skin's text for that tile.
     */
    public void setInstructionText() {
        String text;
        if (2 == view.game.gameState) {
            text = getString(R.string.endless_mode_text);
            mInstructionTv.setText(text);
        } else {
            if (view.game.numSquaresX == 3) {
                if (mCurPlayMode == 4) {
                    text = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(256));
                } else {
                    text = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(512));
                }
            } else if (view.game.numSquaresX == 4) {
                if (mCurPlayMode == 4) {
                    text = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(2048));
                } else {
                    text = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(2048));
                }
            } else if (view.game.numSquaresX == 5) {
                if (mCurPlayMode == 4) {
                    text = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(8192));
                } else {
                    text = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(8192));
                }
            } else if (view.game.numSquaresX == 6) {
                if (mCurPlayMode == 4) {
                    text = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(32768));
                } else {
                    text = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(32768));
                }
            } else if (view.game.numSquaresX == 7) {
                if (mCurPlayMode == 4) {
                    text = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(131072));
                } else {
                    text = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(131072));
                }
            } else if (view.game.numSquaresX == 8) {
                if (mCurPlayMode == 4) {
                    text = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(4194304));
                } else {
                    text = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(4194304));
                }
            } else {
                // Sizes outside 3–8 fall back to the 8x8 goal.
                if (mCurPlayMode == 4) {
                    text = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(4194304));
                } else {
                    text = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(4194304));
                }
            }
            mInstructionTv.setText(text);
        }
    }

    /**
     * Starts a new round of the same length. startTimeRush() accepts it because the previous
     * round's time has reached 0.
     */
    public void tryAgainTimeRush() {
        startTimeRush(mRushTime);
    }

    /**
     * Ends any survival or time-rush run, then switches to mode 4 and logs the grid size.
     */
    private void playXtiles() {
        endSurival(false);
        setPlayMode(4);
        if (mIsTimeRush) {
            endTimeRush(false);
        }
        // newGame() resets the board first; load() then writes the saved x-tile cells and scores
        // over it, while cells with no stored key keep the fresh game's values.
        newGame();
        load();
        setInstructionText();

        Map<String, String> Parm = new HashMap<String, String>();
        Parm.put("playXtiles_grid", "" + view.game.numSquaresX);
        FlurryAgent.logEvent("playXtiles", Parm);

    }

    /**
     * Ends any timed run, stores mode 1 and brings back the saved classic slot over a fresh game,
     * in the same order as playXtiles().
     */
    private void playClassic() {
        endSurival(false);
        setPlayMode(1);
        if (mIsTimeRush) {
            endTimeRush(false);
        }
        newGame();
        load();
        setInstructionText();

        FlurryAgent.logEvent("playXtiles");
    }

    /**
     * The round length comes from the play_mode_timerush setting, so a menu-started round uses
     * that value rather than the last mRushTime.
     */
    private void playTimeRush() {
        endSurival(false);
        setPlayMode(2);

        FlurryAgent.logEvent("playTimeRush");
        startTimeRush(getTimeRushTime());
    }

    /**
     * Ends a running time rush, stores mode 3 and starts a fresh survival game.
     */
    private void playSurvival() {
        if (mIsTimeRush) {
            endTimeRush(false);
        }
        setPlayMode(3);
        startSurvival(true);

        FlurryAgent.logEvent("playSurvival");
    }

    /**
     * Stores the mode so later load() and save() calls pick the matching prefix, then passes it to
     * the view.
     */
    private void setPlayMode(int playMode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putInt("play_mode_current", playMode).commit();
        System.out.println("wxl debug set play mode " + playMode);
        mCurPlayMode = playMode;
        view.setPlayMode(mCurPlayMode);
    }

    /**
     * Returns the stored mode, or 1 when no mode has been stored yet.
     */
    private int getPlayMode() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int p = sp.getInt("play_mode_current", 1);
        System.out.println("debug current play mode is " + p);
        return p;
    }

    /**
     * Returns the round length in seconds; a missing or unparsable setting gives 30.
     */
    private int getTimeRushTime() {
        int time = 30;
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        try {
            time = Integer.valueOf(defaultSharedPreferences.getString("play_mode_timerush", "30"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Runs once per second. It decrements mLeftTime; at 0 or below it records the best score for
     * this size and length, shows the result, and ends the round with the time-out flag. Otherwise
     * it shows the remaining seconds and re-posts itself.
     */
    Runnable rushRunnable = new Runnable() {
        @Override
        public void run() {
            mLeftTime--;
            if (mLeftTime <= 0) {
                long bestScore = checkSaveTimeRushBestScore(view.game.score, mRushTime,
                        view.game.numSquaresX);
                mInstructionTv.setText(" " + mRushTime + getString(R.string.time_rush_result) + " "
                        + view.game.score + "  " + getString(R.string.best_record) + ": "
                        + bestScore);
                endTimeRush(true);
            } else {
                mInstructionTv.setText(" " + mRemainTimeText + " " + mLeftTime);
                mRushHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Locks the auto and grid buttons and loads the survival slot. When newGame is true it resets
     * the board; false continues the saved board, as onResume does. The first spawn runs after 500
     * ms.
     */
    public void startSurvival(boolean newGame) {
        if (mSurvivalHandler == null)
            mSurvivalHandler = new Handler();
        mAutoBtn.setClickable(false);
        mGridBtn.setClickable(false);

        load();
        if (newGame) {
            newGame();
        }
        mSurvivalHandler.postDelayed(survivalRunnable, 500);
    }

    public void tryAgainSurvival() {
        startSurvival(true);
    }

    /**
     * Runs every 500 ms. It adds a random tile, and when the grid is full it shows the score and
     * high score and ends survival as lost. Otherwise it posts the next spawn, redraws and shows
     * the mode description.
     */
    Runnable survivalRunnable = new Runnable() {
        @Override
        public void run() {

            view.game.addRandomTileForSurvival();

            if (view.game.isFullGrid()) {
                mInstructionTv.setText(" " + getString(R.string.survival_mode) + ": "
                        + view.game.score + "  " + getString(R.string.best_record) + ": "
                        + view.game.highScore);
                endSurival(true);
            } else {
                mSurvivalHandler.postDelayed(this, 500);
                view.invalidate();
                mInstructionTv.setText(" " + getString(R.string.survival_mode) + ": "
                        + getString(R.string.survival_mode_desc));
            }
        }
    };

    /**
     * Acts only while a survival handler exists. Setting the handler to null turns later calls
     * into no-ops, so the best score is recorded once per run. The view shows the failure state
     * only when bGameOver is true.
     */
    public void endSurival(boolean bGameOver) {
        if (mSurvivalHandler != null) {
            mSurvivalHandler.removeCallbacks(survivalRunnable);
            mSurvivalHandler = null;
            checkSaveSurivalBestScore(view.game.score, view.game.numSquaresX);
            mAutoBtn.setClickable(true);
            mGridBtn.setClickable(true);
            view.mSurvivalFail = bGameOver;
            view.invalidate();
        }
    }

    /**
     * When the use_english option is on, the default locale and the resources switch to English
     * before any layout or string is loaded.
     */
    private void settingLanguage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bEn = sp.getBoolean("use_english", false);
        if (bEn && Locale.getDefault() != Locale.ENGLISH) {
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources()
                    .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Only classic and x tile carry over to a launch; any other stored mode is replaced by
     * classic.
     */
    private void checkPlayMode() {
        int p = getPlayMode();
        if (p == 1 || p == 4) {
            // set ok
        } else {
            setPlayMode(1);
        }
    }

    /**
     * Maps corner_setting 1–6 to the two direction pairs used by corner(). Type 2, for example,
     * gives up+left and down+right. Other numbers keep the current pairs, and a value that does
     * not parse resets them to type 1's pairs.
     */
    private void getCornerSettings() {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        int type = 1;
        try {
            type = Integer.valueOf(defaultSharedPreferences.getString("corner_setting", "1"));

            if (type == 1) {
                mCorner1 = 0;
                mCorner2 = 3;
                mCorner3 = 0;
                mCorner4 = 1;
            } else if (type == 2) {
                mCorner1 = 0;
                mCorner2 = 3;
                mCorner3 = 2;
                mCorner4 = 1;
            } else if (type == 3) {
                mCorner1 = 2;
                mCorner2 = 3;
                mCorner3 = 2;
                mCorner4 = 1;
            } else if (type == 4) {
                mCorner1 = 2;
                mCorner2 = 3;
                mCorner3 = 0;
                mCorner4 = 1;
            } else if (type == 5) {
                mCorner1 = 0;
                mCorner2 = 1;
                mCorner3 = 2;
                mCorner4 = 1;
            } else if (type == 6) {
                mCorner1 = 0;
                mCorner2 = 3;
                mCorner3 = 2;
                mCorner4 = 3;
            }

        } catch (Exception e) {
            // Same pairs as type 1: up+left, then up+right.
            e.printStackTrace();
            mCorner1 = 0;
            mCorner2 = 3;
            mCorner3 = 0;
            mCorner4 = 1;
        }
    }

    /**
     * Reports the custom-background flag as recorded at the last view build.
     */
    public boolean isUseCustomBg() {
        return mbUseCustomBg;
    }
}
