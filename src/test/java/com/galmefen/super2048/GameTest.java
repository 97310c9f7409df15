/*
 * Drives the native game through a launched activity and checks slides, merges, undo, restart, win
 * and loss, saved state per board size, the X tile, gravity, auto run and animation. When a test
 * needs a mode, it writes preferences first. It then launches through Boards.launch with a board
 * size, lays a known grid with Boards.lay and moves by swipe, key, menu or a direct move call.
 * Results are read back as rows indexed [row][column], from the score fields and from the score
 * and best text views.
 */
package com.galmefen.super2048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Default preferences of the test application; tests write to them with commit before
     * launching, so the activity sees the values when it starts.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void swipeOnScreenSlidesAndMergesOncePopsTilesAndScores() {
        // Three extra tiles per move, which is where the 3 in the 2 + 3 count below comes from.
        prefs.edit().putString("pop_more_tile", "3").commit();
        JavaMainActivity activity = Boards.launch(4).get();
        MainGame game = activity.view.game;
        Boards.lay(game, new int[][] {{4, 4, 8, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});

        // A drag from x 250 to x 50 at the same height is a left swipe.
        Boards.swipe(activity.findViewById(R.id.ll_layout), 250, 300, 50, 300);

        // Trace: 4,4,8 slides left as 8,8 because the two 4s merge into 8 and that new 8 does not
        // merge again with the old 8 in the same move. The score gains only the one merge, 8, and
        // best follows it.
        int[][] rows = Boards.rows(game);
        assertEquals(8, rows[0][0]);
        assertEquals(8, rows[0][1]);
        assertEquals(2 + 3, Boards.count(game));
        assertEquals(8, game.score);
        assertEquals("8", Boards.text(activity, R.id.score_value));
        assertEquals("8", Boards.text(activity, R.id.best_value));
    }

    @Test
    public void dpadKeysMoveTheTiles() {
        JavaMainActivity activity = Boards.launch(4).get();
        MainGame game = activity.view.game;
        // With the pop count at zero the single 2 is the only tile, so its path can be checked
        // cell by cell: right puts it at [0][3], then down at [3][3].
        game.setPopTileNum(0);
        Boards.lay(game, new int[][] {{2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});

        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2, Boards.rows(game)[0][3]);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(2, Boards.rows(game)[3][3]);
    }

    @Test
    public void undoPutsBackTheBoardAndScoreOfBeforeTheLastMoveOnce() {
        JavaMainActivity activity = Boards.launch(4).get();
        MainGame game = activity.view.game;
        int[][] before = {{2, 2, 0, 0}, {0, 4, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        Boards.lay(game, before);
        // Direction 3 slides left: 2,2 merges into 4 and the lone 4 moves to the first column, for
        // a score of 4.
        game.move(3);
        assertEquals(4, game.score);

        // Undo goes back to the grid and score from before the move, but best keeps the 4 it
        // reached.
        activity.findViewById(R.id.btn_undo).performClick();
        assertArrayEquals(before, Boards.rows(game));
        assertEquals(0, game.score);
        assertEquals("0", Boards.text(activity, R.id.score_value));
        assertEquals("4", Boards.text(activity, R.id.best_value));

        // A move that changes nothing leaves nothing to undo.
        game.move(0);
        // The second move in the same direction is expected to find nothing to shift, so moved is
        // false and canUndo is cleared; the undo click after it leaves canUndo false.
        game.move(0);
        assertFalse(game.moved);
        assertFalse(game.canUndo);
        activity.findViewById(R.id.btn_undo).performClick();
        assertFalse(game.canUndo);
    }

    @Test
    public void menuRestartAsksThenStartsANewGameThatKeepsTheBest() {
        JavaMainActivity activity = Boards.launch(4).get();
        MainGame game = activity.view.game;
        game.score = 300;
        game.highScore = 500;
        Boards.lay(game, new int[][] {{2, 4, 8, 16}, {4, 8, 16, 32}, {0, 0, 0, 0}, {0, 0, 0, 0}});

        // Restart goes through a confirmation dialog; the positive button is clicked and the main
        // looper is idled so work posted by the click runs before the checks.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.restart));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A new game starts at score 0 in state 0 with two tiles, while the best of 500 is carried
        // over.
        assertEquals(0, activity.view.game.score);
        assertEquals(500, activity.view.game.highScore);
        assertEquals(2, Boards.count(activity.view.game));
        assertEquals(0, activity.view.game.gameState);
    }

    @Test
    public void reachingTheTargetOfTheSizeWins() {
        JavaMainActivity activity = Boards.launch(4).get();
        MainGame game = activity.view.game;
        Boards.lay(game, new int[][] {{1024, 1024, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});

        // 1024 + 1024 makes 2048, the target for a 4 by 4 board, so the move ends in the win
        // state.
        game.move(3);
        assertEquals(MainGame.GAME_WIN, game.gameState);
        // While the win is shown no move is made.
        int[][] shown = Boards.rows(game);
        game.move(1);
        assertArrayEquals(shown, Boards.rows(game));
    }

    @Test
    public void aFullBoardWithNoMergeIsLostWithTheDieSoundAndMovesStop() {
        prefs.edit().putBoolean("sound_switch", true).commit();
        JavaMainActivity activity = Boards.launch(4).get();
        MainGame game = activity.view.game;
        // After the left slide row 0 reads 8,16,32 with one cell free, so one added tile fills the
        // board; the test expects no two neighbours to match then, so the game is lost.
        Boards.lay(game, new int[][] {
                {0, 8, 16, 32}, {16, 32, 64, 128}, {8, 16, 32, 64}, {16, 32, 64, 128}});

        game.move(3);
        assertEquals(MainGame.GAME_LOST, game.gameState);
        // With sound on, the loss plays the die sound on the game's sound pool.
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.die));

        int[][] lost = Boards.rows(game);
        // Every direction from 0 to 3 is tried, and none may change the lost board.
        for (int d = 0; d < 4; d++) {
            game.move(d);
        }
        assertArrayEquals(lost, Boards.rows(game));
    }

    @Test
    public void pauseAndStartAgainGiveBackTheBoardAndEachSizeHasItsOwnSlot() {
        ActivityController<JavaMainActivity> controller = Boards.launch(4);
        JavaMainActivity activity = controller.get();
        int[][] board = {{2, 4, 0, 0}, {0, 8, 0, 0}, {0, 0, 16, 0}, {0, 0, 0, 32}};
        Boards.lay(activity.view.game, board);
        activity.view.game.score = 120;
        activity.view.game.highScore = 240;
        // Tearing the activity down stores the state, and the next launch of the same size reads
        // it back.
        controller.pause().stop().destroy();

        activity = Boards.launch(4).get();
        assertArrayEquals(board, Boards.rows(activity.view.game));
        assertEquals(120, activity.view.game.score);
        assertEquals(240, activity.view.game.highScore);

        // Switching to 5 by 5 loads that size's own slot, where nothing was stored, so best is 0;
        // switching back to 4 by 4 brings back the saved board and the best of 240.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.x5));
        assertEquals(5, activity.view.game.numSquaresX);
        assertEquals(0, activity.view.game.highScore);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.x4));
        assertArrayEquals(board, Boards.rows(activity.view.game));
        assertEquals(240, activity.view.game.highScore);
    }

    @Test
    public void xTileStaysWhereItIsAndNeverMerges() {
        // Play mode 4 places one X tile, of value 1, at the start, shown with the text X.
        prefs.edit().putInt("play_mode_current", 4).commit();
        JavaMainActivity activity = Boards.launch(4).get();
        MainGame game = activity.view.game;
        int xTiles = 0;
        for (int[] row : Boards.rows(game)) {
            for (int v : row) {
                xTiles += v == 1 ? 1 : 0;
            }
        }
        assertEquals(1, xTiles);
        assertEquals("X", activity.view.getSkinTextByValue(1));

        game.setPopTileNum(0);
        // Trace: in 0,1,2,2 sliding left, the 2s merge into 4 but stop at the X in column 1, which
        // neither moves nor merges. After a move with direction 0 and another left, the X is still
        // in column 1.
        Boards.lay(game, new int[][] {{0, 1, 2, 2}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        game.move(3);
        assertArrayEquals(new int[] {0, 1, 4, 0}, Boards.rows(game)[0]);
        game.move(0);
        game.move(3);
        assertEquals(1, Boards.rows(game)[0][1]);
    }

    @Test
    public void withGravityASwipeLeftAlsoMovesTheTilesDown() {
        // With gravity on, a left swipe takes the 8 in the top right corner to the bottom left
        // corner, so tiles fall down as well as slide.
        prefs.edit().putBoolean("gravity_mode", true).commit();
        JavaMainActivity activity = Boards.launch(4).get();
        MainGame game = activity.view.game;
        game.setPopTileNum(0);
        Boards.lay(game, new int[][] {{0, 0, 0, 8}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});

        Boards.swipe(activity.findViewById(R.id.ll_layout), 250, 300, 50, 300);
        assertEquals(8, Boards.rows(game)[3][0]);
    }

    @Test
    public void targetOnThreeByThreeXTileIsHalfAndAWinDuringAutoRunGoesOnAtOnce() {
        prefs.edit().putInt("play_mode_current", 4).commit();
        // Board size 3 in X-tile mode: two 128s merge into 256, which is enough to win there.
        JavaMainActivity activity = Boards.launch(3).get();
        MainGame game = activity.view.game;
        Boards.lay(game, new int[][] {{128, 128, 0}, {0, 0, 0}, {0, 0, 0}});
        game.move(3);
        assertEquals(MainGame.GAME_WIN, game.gameState);

        // During an auto run the same win does not stop play: with the state set back to normal,
        // the merge switches straight to endless and its instruction text. The auto run is stopped
        // at the end of the test.
        activity.startAutoMove();
        Boards.lay(game, new int[][] {{128, 128, 0}, {0, 0, 0}, {0, 0, 0}});
        game.gameState = MainGame.GAME_NORMAL;
        game.move(3);
        assertEquals(MainGame.GAME_ENDLESS, game.gameState);
        assertEquals(activity.getString(R.string.endless_mode_text),
                Boards.text(activity, R.id.instruction_tv));
        activity.stopAutoMove();
    }

    @Test
    public void movesAreAnimatedOnlyWithAnimationOnAndNotDuringAutoRun() {
        JavaMainActivity activity = Boards.launch(4).get();
        MainGame game = activity.view.game;
        // The tile starts in the last column, so a left move shifts it and starts an animation on
        // the animation grid.
        Boards.lay(game, new int[][] {{0, 0, 0, 2}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        game.move(3);
        assertTrue(game.aGrid.isAnimationActive());
        game.aGrid.cancelAnimations();
        assertFalse(game.aGrid.isAnimationActive());

        // With auto run on, a move is made without animation; auto run is turned off again before
        // the last part.
        game.setIsAutoRun(true);
        game.move(1);
        assertFalse(game.aGrid.isAnimationActive());
        game.setIsAutoRun(false);

        // With the animation preference off, a fresh launch animates neither move; two opposite
        // moves make sure at least one of them shifts the tiles.
        prefs.edit().putBoolean("animation_switch", false).commit();
        activity = Boards.launch(4).get();
        activity.view.game.move(3);
        activity.view.game.move(1);
        assertFalse(activity.view.game.aGrid.isAnimationActive());
    }
}
