package com.galmefen.super2048;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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
        ActivityController<JavaMainActivity> controller =
                Robolectric.buildActivity(JavaMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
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

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the pop-up menu of a main screen button and picks the item at a position. */
    static void choose(Activity activity, int buttonId, int position) {
        activity.findViewById(buttonId).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.listView);
        list.performItemClick(null, position, position);
    }

    /** A tap on the button of the overlay that MainView shows. */
    static void tapOverlayButton(MainView view) {
        swipe(view, view.getWidth() / 2f, view.getHeight() * 0.62f, view.getWidth() / 2f,
                view.getHeight() * 0.62f);
    }

    /** The view drawn into a bitmap of its size. */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A press at (x1, y1) lifted at (x2, y2), sent through the view as a finger would. */
    static void swipe(View view, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}
