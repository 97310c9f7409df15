/*
 * Checks what the board view does in the timed and survival modes, with the win and loss overlays,
 * a custom skin and an old save format. The main looper's clock is moved forward with idleFor, so
 * timers run without waiting. Native graphics let Boards.draw give real pixels for checking what
 * is drawn. Each mode is picked with Boards.choose and ended by tapping its overlay button or by
 * choosing a new board size from the menu.
 */
package com.galmefen.super2048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static String instruction(JavaMainActivity activity) {
        return Boards.text(activity, R.id.instruction_tv);
    }

    /**
     * Advances the main looper by the given time and runs every task due within it.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void timeRushCountsDownEndsInItsOverlayStoresTheBestAndTriesAgain() {
        JavaMainActivity activity = Boards.launch(4).get();
        // Option 1 of the mode button starts the 30 second rush, which counts down once per second
        // in the instruction text.
        Boards.choose(activity, R.id.btn_timerush, 1);
        String left = activity.getString(R.string.remain_time_text);
        assertEquals(" " + left + " 30", instruction(activity));
        idleFor(1000);
        assertEquals(" " + left + " 29", instruction(activity));

        activity.view.game.score = 64;
        // Another 29 seconds reach zero: the view times out, the text shows the score and the
        // best, and 64 is stored under a key that holds the board size 4 and the length 30.
        idleFor(29000);
        assertTrue(activity.view.mTimeOut);
        assertEquals(" 30" + activity.getString(R.string.time_rush_result) + " 64  "
                + activity.getString(R.string.best_record) + ": 64", instruction(activity));
        assertEquals(64, prefs.getLong("time_rush_4_30", 0));
        // The overlay's button is drawn on the board.
        MainView view = activity.view;
        // Reads one pixel of the drawn board where the overlay button is expected and compares it
        // with the button colour.
        assertEquals(0xff8f7a66, Boards.draw(view).getPixel(view.getWidth() / 4 + 2, view.getHeight() * 56 / 100));

        // Trying again clears the time out, resets the score and starts the countdown at 30 again.
        Boards.tapOverlayButton(activity.view);
        assertFalse(activity.view.mTimeOut);
        assertEquals(0, activity.view.game.score);
        assertEquals(" " + left + " 30", instruction(activity));

        // A new board size from the menu ends the rush.
        shadowOf(activity).clickMenuItem(R.id.x5);
        // After the size change one second passes with no change to the text, so the countdown no
        // longer runs.
        String classic = instruction(activity);
        idleFor(1000);
        assertEquals(classic, instruction(activity));
    }

    @Test
    public void survivalAddsATileEveryHalfSecondUntilFullThenStoresTheBestAndTriesAgain() {
        ActivityController<JavaMainActivity> controller = Boards.launch(4);
        JavaMainActivity activity = controller.get();
        // Option 2 is survival: it starts with two tiles, and one more comes every 500 ms.
        Boards.choose(activity, R.id.btn_timerush, 2);
        MainGame game = activity.view.game;
        assertEquals(2, Boards.count(game));
        idleFor(500);
        assertEquals(3, Boards.count(game));
        // Coming back from another screen keeps one tile every half second.
        controller.pause().stop().restart().start().resume();
        idleFor(500);
        assertEquals(4, Boards.count(game));

        game.score = 50;
        // Four tiles plus 13 more steps of 500 ms is more than the 16 cells hold. So by the end
        // the board is full, survival has failed, and the score of 50 is stored as the best.
        idleFor(13 * 500);
        assertTrue(game.isFullGrid());
        assertTrue(activity.view.mSurvivalFail);
        assertEquals(50, prefs.getLong("survival_4_best", 0));

        // Trying again starts from two tiles, and adding a tile every half second resumes.
        Boards.tapOverlayButton(activity.view);
        assertFalse(activity.view.mSurvivalFail);
        assertEquals(2, Boards.count(activity.view.game));
        idleFor(500);
        assertEquals(3, Boards.count(activity.view.game));

        // A new board size ends the run: classic play, the buttons work and no tile is added.
        shadowOf(activity).clickMenuItem(R.id.x5);
        assertEquals(5, activity.view.game.numSquaresX);
        // Play mode goes back to 1 and the grid button takes clicks again. One second with no
        // change to the board shows that no tile is added.
        assertEquals(1, prefs.getInt("play_mode_current", 0));
        assertTrue(activity.findViewById(R.id.btn_grid).isClickable());
        int[][] board = Boards.rows(activity.view.game);
        idleFor(1000);
        assertArrayEquals(board, Boards.rows(activity.view.game));
    }

    @Test
    public void wonOverlayGoesOnEndlessAndLostOverlayTriesAgain() {
        JavaMainActivity activity = Boards.launch(4).get();
        MainView view = activity.view;
        Boards.lay(view.game, new int[][] {{1024, 1024, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        // 1024 + 1024 reaches 2048, so the won overlay is shown.
        view.game.move(3);

        // A touch beside the button is left to the swipe listener.
        long now = SystemClock.uptimeMillis();
        assertFalse(view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0)));
        Boards.tapOverlayButton(view);
        assertEquals(MainGame.GAME_ENDLESS, view.game.gameState);
        assertEquals(activity.getString(R.string.endless_mode_text), instruction(activity));

        Boards.lay(view.game, new int[][] {
                {0, 8, 16, 32}, {16, 32, 64, 128}, {8, 16, 32, 64}, {16, 32, 64, 128}});
        // After the left slide only the top right cell is free. The test expects the added tile to
        // leave no merge, so the game is lost, and the overlay button starts a normal game with
        // two tiles.
        view.game.move(3);
        assertEquals(MainGame.GAME_LOST, view.game.gameState);
        Boards.tapOverlayButton(view);
        assertEquals(MainGame.GAME_NORMAL, view.game.gameState);
        assertEquals(2, Boards.count(view.game));
    }

    @Test
    public void customSkinShowsTheSavedLabelForTheTargetAndItsColours() {
        ActivityController<CustomSkinActivity> skin =
                Robolectric.buildActivity(CustomSkinActivity.class).setup();
        ((EditText) skin.get().findViewById(R.id.custom_skin_edit_2048)).setText("Gold");
        // Pausing and stopping the skin screen is what saves the label typed for 2048.
        skin.pause().stop();
        // Skin 5 selects the custom skin, and the colour for the 8 tile is set directly.
        prefs.edit().putString("skin", "5").putInt("custom_skin_bg_color_8", 0xff123456).commit();

        JavaMainActivity activity = Boards.launch(4).get();
        // The instruction names the target by its custom label, while 4096, with no label typed,
        // keeps its number.
        assertEquals(activity.getString(R.string.instructions, "Gold"), instruction(activity));
        assertEquals("4096", activity.view.getSkinTextByValue(4096));

        Boards.lay(activity.view.game, new int[][] {{8, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        int cell = activity.view.getWidth() / 4;
        // The 8 sits in the top left cell, so a point half a cell across and a quarter cell down
        // lies inside it and must show the custom colour.
        assertEquals(0xff123456, Boards.draw(activity.view).getPixel(cell / 2, cell / 4));
    }

    @Test
    public void aBoardSavedUnderTheOldKeysIsMovedInOnceAtStart() {
        SharedPreferences.Editor editor = prefs.edit();
        int[][] old = {{2, 0, 0, 0}, {0, 4, 0, 0}, {0, 0, 8, 0}, {0, 0, 0, 16}};
        // The old format keys each cell as column, a space and row, so old[y][x] is written under
        // x + " " + y. Best and score use keys with no size in them.
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                editor.putInt(x + " " + y, old[y][x]);
            }
        }
        editor.putLong("high score temp", 900).putLong("score", 300).commit();

        ActivityController<JavaMainActivity> controller = Boards.launch(4);
        MainGame game = controller.get().view.game;
        assertArrayEquals(old, Boards.rows(game));
        assertEquals(300, game.score);
        assertEquals(900, game.highScore);
        // The old best key is gone after the launch, so the move happens only once.
        assertFalse(prefs.contains("high score temp"));

        // On pause the best is saved under the key with the size 4 prefix.
        controller.pause();
        assertEquals(900, prefs.getLong("4_high score temp", 0));
    }
}
