package com.galmefen.super2048;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: start the main screen on a board size, lay out and read boards, swipe. */
final class Boards {
    private Boards() {
    }

    static ActivityController<JavaMainActivity> launch(int size) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("numX", size).putInt("numY", size).putString("grid_size", "" + size)
                .putInt("first_run", 1).commit();
        return Robolectric.buildActivity(JavaMainActivity.class).setup();
    }

    /** Lays out rows[y][x] on the board; 0 is an empty cell. */
    static void lay(MainGame game, int[][] rows) {
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length; x++) {
                game.grid.field[x][y] = rows[y][x] == 0 ? null : new Tile(x, y, rows[y][x]);
            }
        }
    }

    /** The board as rows[y][x]; 0 is an empty cell. */
    static int[][] rows(MainGame game) {
        Tile[][] field = game.grid.field;
        int[][] rows = new int[field[0].length][field.length];
        for (int x = 0; x < field.length; x++) {
            for (int y = 0; y < field[0].length; y++) {
                rows[y][x] = field[x][y] == null ? 0 : field[x][y].getValue();
            }
        }
        return rows;
    }

    static int count(MainGame game) {
        int n = 0;
        for (int[] row : rows(game)) {
            for (int v : row) {
                n += v == 0 ? 0 : 1;
            }
        }
        return n;
    }

    /** A press at (x1, y1) lifted at (x2, y2), sent through the view as a finger would. */
    static void swipe(View view, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}
