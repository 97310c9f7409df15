/*
 * Renders MainGame each frame: it advances the animation clock, then draws the background, empty
 * cells and tiles with their move, spawn or pulse effects, then any end-of-game overlay. It also
 * mirrors score changes to the activity and, while any animation is active, keeps redrawing
 * itself. Touches land on the overlay button only when an overlay is shown; otherwise they are
 * left for the screen's swipe listener. Skin, font and preferences are read once at construction.
 */
package com.galmefen.super2048;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the board of MainGame: the grid, its cells and tiles with their animations, in the
 * classic or the custom skin, and the overlay that ends a game with its button.
 */
public class MainView extends View {
    private static final int CUSTOM_SKIN = 5;
    private static final int NO_OVERLAY = 0;
    private static final int WIN_OVERLAY = 1;
    private static final int LOST_OVERLAY = 2;
    private static final int TIME_OUT_OVERLAY = 3;
    private static final int SURVIVAL_OVERLAY = 4;

    public MainGame game;
    /** The time rush is over. */
    public boolean mTimeOut = false;
    /** The survival run is over. */
    public boolean mSurvivalFail = false;
    public boolean hasSaveState = false;
    /** The next draw restarts the animation clock. */
    public boolean refreshLastTime = true;

    private final JavaMainActivity mActivity;
    private final SharedPreferences mSp;
    private final int mSkin;
    private final Typeface mFont;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mOverlayButton = new Rect();
    private final SparseArray<Drawable> mTileDrawables = new SparseArray<Drawable>();
    private final Drawable mBackground;
    private final Drawable mCell;
    private boolean mGravity = false;
    /**
     * Makes the one-time check in onLayout run on the first layout only.
     */
    private boolean mOldDataChecked = false;
    private long mLastTime = 0;
    /**
     * -1 never matches a real score, so the first draw always sends the text.
     */
    private long mShownScore = -1;
    private long mShownBest = -1;

    public MainView(JavaMainActivity activity) {
        super(activity);
        mActivity = activity;
        mSp = PreferenceManager.getDefaultSharedPreferences(activity);
        mSkin = activity.getSkinType();
        // A system font is used only in the custom skin, and only when its preference says so.
        mFont = mSkin == CUSTOM_SKIN && mSp.getBoolean("custom_skin_use_system_font", false)
                ? Typeface.DEFAULT : activity.getSansTypeface();
        mPaint.setTextAlign(Paint.Align.CENTER);
        // mutate gives this view its own drawable state, so setAlpha in onDraw doesn't change
        // other users of the same resource.
        mBackground = getResources().getDrawable(R.drawable.background_rectangle).mutate();
        mCell = getResources().getDrawable(R.drawable.cell_rectangle);
        game = new MainGame(activity, this);
        game.newGame();
        activity.setAllScreenListener(this);
    }

    public int getSkin() {
        return mSkin;
    }

    public void setGravity(boolean gravity) {
        mGravity = gravity;
    }

    public boolean getGravity() {
        return mGravity;
    }

    public void setPlayMode(int playMode) {
        game.setPlayMode(playMode);
    }

    /**
     * The text of tile v: its number, "X" for the X tile, and in the custom skin the label saved
     * for tile 2^i under custom_skin1_i when there is one.
     */
    public String getSkinTextByValue(int value) {
        if (value == 1) {
            return "X";
        }
        if (mSkin == CUSTOM_SKIN) {
            // Example: value 8 has three trailing zeros, so its label is read from custom_skin1_3;
            // an empty or missing label falls back to the number.
            String label = mSp.getString("custom_skin1_" + Integer.numberOfTrailingZeros(value), "");
            if (label.length() > 0) {
                return label;
            }
        }
        return String.valueOf(value);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The activity holds this view by now, so a board saved by the old version can be moved
        // into its game.
        if (!mOldDataChecked) {
            mOldDataChecked = true;
            if (mActivity.changeOldDate()) {
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pushes the score only when it changed since the last frame.
        if (game.score != mShownScore || game.highScore != mShownBest) {
            mShownScore = game.score;
            mShownBest = game.highScore;
            mActivity.setScoreText(game.score, game.highScore);
        }
        long now = SystemClock.uptimeMillis();
        if (refreshLastTime) {
            mLastTime = now;
            refreshLastTime = false;
        }
        // Animations that reach their duration are removed here, before tiles are drawn.
        game.aGrid.tickAll(now - mLastTime);
        mLastTime = now;

        // Example: size 800 on a 4-wide board gives gap 800 / 33 = 24 and cellSize (800 - 120) / 4
        // = 170, and 5 gaps plus 4 cells fill all 800 px.
        int size = Math.min(getWidth(), getHeight());
        int gap = size / (game.numSquaresX * 8 + 1);
        int cellSize = (size - gap * (game.numSquaresX + 1)) / game.numSquaresX;
        // With a custom background the grid uses the saved transparency, 0 if none; otherwise it
        // is opaque.
        mBackground.setAlpha(mActivity.isUseCustomBg() ? mSp.getInt("gridBgTP", 0) : 255);
        mBackground.setBounds(0, 0, size, size);
        mBackground.draw(canvas);
        for (int xx = 0; xx < game.numSquaresX; xx++) {
            for (int yy = 0; yy < game.numSquaresY; yy++) {
                int left = gap + xx * (cellSize + gap);
                int top = gap + yy * (cellSize + gap);
                mCell.setBounds(left, top, left + cellSize, top + cellSize);
                mCell.draw(canvas);
            }
        }
        // Tiles are drawn after every empty cell, so a pulsing tile that grows past its cell
        // covers neighbouring cells rather than being covered.
        for (int xx = 0; xx < game.numSquaresX; xx++) {
            for (int yy = 0; yy < game.numSquaresY; yy++) {
                Tile tile = game.grid.field[xx][yy];
                if (tile != null) {
                    drawTile(canvas, tile.getValue(), xx, yy, gap, cellSize);
                }
            }
        }
        drawOverlay(canvas);

        // Each frame schedules the next one while any animation is left.
        if (game.aGrid.isAnimationActive()) {
            invalidate();
        } else {
            refreshLastTime = true;
        }
    }

    private void drawTile(Canvas canvas, int value, int xx, int yy, int gap, int cellSize) {
        float left = gap + xx * (cellSize + gap);
        float top = gap + yy * (cellSize + gap);
        float scale = 1f;
        // The animation is looked up by the tile's current, destination cell; a tile without one
        // draws at full size in place.
        AnimationGrid.AnimationCell animation = game.aGrid.getAnimationCell(xx, yy);
        if (animation != null) {
            float progress = animation.progress();
            if (animation.type == AnimationGrid.MOVE) {
                // The offset shrinks from the full distance to 0. Example: moving from x=3 to x=0
                // with a step of 194 px, at progress 0.5 the tile is 291 px right of its cell.
                left += (animation.fromX - xx) * (cellSize + gap) * (1 - progress);
                top += (animation.fromY - yy) * (cellSize + gap) * (1 - progress);
            } else if (animation.type == AnimationGrid.SPAWN) {
                // A new tile grows from nothing at progress 0 to full size at 1.
                scale = progress;
            } else {
                // A merge swells to 1.2 times at half way and returns to 1.
                scale = 1f + 0.2f * (float) Math.sin(Math.PI * progress);
            }
        }
        // A scale above 1 makes inset negative, so the tile spreads past its cell: 170 px at 1.2
        // gives inset -17 and a 204 px tile.
        float inset = cellSize * (1 - scale) / 2;
        int l = (int) (left + inset);
        int t = (int) (top + inset);
        int r = (int) (left + cellSize - inset);
        int b = (int) (top + cellSize - inset);

        String bgKey = "custom_skin_bg_color_" + value;
        // A custom colour saved for this value draws a plain rectangle in place of the tile
        // drawable.
        if (mSkin == CUSTOM_SKIN && mSp.contains(bgKey)) {
            mPaint.setColor(mSp.getInt(bgKey, 0));
            canvas.drawRect(l, t, r, b, mPaint);
        } else {
            Drawable tileDrawable = getTileDrawable(value);
            tileDrawable.setBounds(l, t, r, b);
            tileDrawable.draw(canvas);
        }

        String textKey = "custom_skin_tx_color_" + value;
        int textColor = mSkin == CUSTOM_SKIN && mSp.contains(textKey) ? mSp.getInt(textKey, 0)
                : value > 1 && value < 8 ? 0xff776e65 : 0xfff9f6f2;
        String text = getSkinTextByValue(value);
        mPaint.setColor(textColor);
        mPaint.setTypeface(mFont);
        mPaint.setTextSize((r - l) * 0.5f);
        // Long labels shrink until they fit the tile.
        while (mPaint.measureText(text) > (r - l) * 0.85f && mPaint.getTextSize() > 4) {
            mPaint.setTextSize(mPaint.getTextSize() * 0.9f);
        }
        // Shifting the baseline by minus half of descent plus ascent centres the text's height on
        // the tile's middle.
        canvas.drawText(text, (l + r) / 2f, (t + b) / 2f - (mPaint.descent() + mPaint.ascent()) / 2,
                mPaint);
    }

    /** The drawable cell_rectangle_<value>, looked up once per value. */
    private Drawable getTileDrawable(int value) {
        Drawable drawable = mTileDrawables.get(value);
        if (drawable == null) {
            // getIdentifier gives 0 for a value with no drawable of its own, which then takes the
            // fallback; either way the result is cached under that value.
            int id = getResources().getIdentifier("cell_rectangle_" + value, "drawable",
                    getContext().getPackageName());
            drawable = getResources().getDrawable(id != 0 ? id : R.drawable.cell_rectangle_1073741824);
            mTileDrawables.put(value, drawable);
        }
        return drawable;
    }

    private int getShownOverlay() {
        // The order sets precedence: a time out or survival failure is shown even if the game also
        // won or lost.
        if (mTimeOut) {
            return TIME_OUT_OVERLAY;
        } else if (mSurvivalFail) {
            return SURVIVAL_OVERLAY;
        } else if (game.gameState == MainGame.GAME_WIN) {
            return WIN_OVERLAY;
        } else if (game.gameState == MainGame.GAME_LOST) {
            return LOST_OVERLAY;
        }
        return NO_OVERLAY;
    }

    private void drawOverlay(Canvas canvas) {
        int overlay = getShownOverlay();
        if (overlay == NO_OVERLAY) {
            return;
        }
        int title;
        if (overlay == TIME_OUT_OVERLAY) {
            title = R.string.timerush;
        } else if (overlay == SURVIVAL_OVERLAY) {
            title = R.string.survival_mode;
        } else if (overlay == WIN_OVERLAY) {
            title = R.string.you_win;
        } else {
            title = R.string.game_over;
        }
        int button = overlay == WIN_OVERLAY ? R.string.go_on : R.string.try_again;
        int width = getWidth();
        int height = getHeight();
        // The button's rectangle is set from the current size both here and in onTouchEvent, so
        // drawing and hit testing use the same area.
        setOverlayButton(width, height);

        mPaint.setTypeface(mFont);
        mPaint.setColor(0xbbeee4da);
        canvas.drawRect(0, 0, width, height, mPaint);
        mPaint.setColor(0xff776e65);
        // Sizes follow the view height: the title at a tenth, the button text at a sixteenth.
        mPaint.setTextSize(height / 10f);
        canvas.drawText(getContext().getString(title), width / 2f, height * 0.4f, mPaint);
        mPaint.setColor(0xff8f7a66);
        canvas.drawRect(mOverlayButton, mPaint);
        mPaint.setColor(0xfff9f6f2);
        mPaint.setTextSize(height / 16f);
        canvas.drawText(getContext().getString(button), mOverlayButton.exactCenterX(),
                mOverlayButton.exactCenterY() - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }

    /** The overlay's button: the middle half of the width, from 55% to 70% of the height. */
    private void setOverlayButton(int width, int height) {
        // Example: 800 by 1000 px gives the rectangle 200, 550, 600, 700.
        mOverlayButton.set(width / 4, height * 55 / 100, width * 3 / 4, height * 70 / 100);
    }

    /**
     * Only a press on the button of a shown overlay is taken; every other touch goes on to the
     * swipe listener of the screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int overlay = getShownOverlay();
        // Recomputed first so a touch before any overlay has been drawn still tests the right
        // area.
        setOverlayButton(getWidth(), getHeight());
        if (overlay == NO_OVERLAY || !mOverlayButton.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        // Both down and up on the button are consumed, but only the lift acts.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (overlay == WIN_OVERLAY) {
                // GAME_ENDLESS lets move run again and keeps the win from being reached a second
                // time.
                game.gameState = MainGame.GAME_ENDLESS;
                mActivity.setInstructionText();
            } else if (overlay == LOST_OVERLAY) {
                game.newGame();
                mActivity.setNormalRestart();
            } else if (overlay == TIME_OUT_OVERLAY) {
                mActivity.tryAgainTimeRush();
            } else {
                mActivity.tryAgainSurvival();
            }
            invalidate();
        }
        return true;
    }
}
