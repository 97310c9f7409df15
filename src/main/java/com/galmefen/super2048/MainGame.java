/*
 * Holds the board state and applies a swipe: it slides and merges tiles, keeps score and best,
 * saves an undo snapshot, adds new tiles, then decides win or loss. Each state change ends by
 * pushing the score to the activity and invalidating the view so it redraws. The animations a move
 * records in aGrid are what the view plays back.
 */
package com.galmefen.super2048;

import android.content.SharedPreferences;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Random;

/**
 * The rules of the game: moves, merges, score and best, new tiles, undo, winning and losing.
 * MainView draws it and JavaMainActivity drives, saves and loads it.
 */
public class MainGame {
    public static final int GAME_LOST = -1;
    public static final int GAME_NORMAL = 0;
    public static final int GAME_WIN = 1;
    public static final int GAME_ENDLESS = 2;

    /** The X tile of x tile mode (play mode 4): it never moves and never merges. */
    private static final int X_TILE = 1;
    private static final int X_TILE_MODE = 4;

    /** Moves 0 up, 1 right, 2 down, 3 left, as {dx, dy}. */
    private static final int[][] VECTORS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    /**
     * Read once from preferences in the constructor, with 8 when nothing is saved; the board size
     * can't change for the life of this object.
     */
    public final int numSquaresX;
    public final int numSquaresY;
    public Grid grid;
    public final AnimationGrid aGrid = new AnimationGrid();
    public long score = 0;
    public long highScore = 0;
    /**
     * lastScore and lastGameState are the values from before the last move, restored by
     * revertUndoState.
     */
    public long lastScore = 0;
    public int gameState = GAME_NORMAL;
    public int lastGameState = GAME_NORMAL;
    public boolean canUndo = false;
    /** Whether the last move changed the board. */
    public boolean moved = false;

    private final JavaMainActivity mActivity;
    private final MainView mView;
    private final Random mRandom = new Random();
    private int mPlayMode;
    private boolean mSoundSwitch = false;
    private boolean mAnimation = true;
    private boolean mIsAutoRun = false;
    private int mPopTileNum = 2;
    SoundPool soundPool = null;
    private int mWingSound;
    private int mDieSound;

    public MainGame(JavaMainActivity activity, MainView view) {
        mActivity = activity;
        mView = view;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        numSquaresX = sp.getInt("numX", 8);
        numSquaresY = sp.getInt("numY", 8);
        mPlayMode = sp.getInt("play_mode_current", 1);
        grid = new Grid(numSquaresX, numSquaresY);
    }

    public void newGame() {
        aGrid.cancelAnimations();
        grid = new Grid(numSquaresX, numSquaresY);
        score = 0;
        lastScore = 0;
        gameState = GAME_NORMAL;
        lastGameState = GAME_NORMAL;
        canUndo = false;
        // In x tile mode the X tile goes down first, then two regular tiles in random empty cells.
        if (mPlayMode == X_TILE_MODE) {
            addTile(X_TILE, false);
        }
        addTile(randomValue(), false);
        addTile(randomValue(), false);
        mActivity.setScoreText(score, highScore);
        mView.invalidate();
    }

    public void move(int direction) {
        moved = false;
        // GAME_ENDLESS is let through, so play continues after the player chose to go on from a
        // win.
        if (gameState == GAME_LOST || gameState == GAME_WIN) {
            return;
        }
        // Old animations are dropped so the ones recorded below describe only this move.
        aGrid.cancelAnimations();
        // The board before the move; it only becomes the undo state if something actually moved.
        Tile[][] before = Grid.copy(grid.field);
        long scoreBefore = score;
        boolean animate = mAnimation && !mIsAutoRun;
        int[] vector = VECTORS[direction];
        boolean[][] merged = new boolean[numSquaresX][numSquaresY];
        boolean anyMerge = false;
        boolean won = false;

        // Cells nearest the side moved towards go first, so each tile slides against its final
        // neighbour.
        for (int i = 0; i < numSquaresX; i++) {
            // The index is reversed when moving in +x, so for a right swipe i = 0 is the last
            // column; yy works the same way for down.
            int xx = vector[0] == 1 ? numSquaresX - 1 - i : i;
            for (int j = 0; j < numSquaresY; j++) {
                int yy = vector[1] == 1 ? numSquaresY - 1 - j : j;
                Tile tile = grid.field[xx][yy];
                // The X tile is skipped, so it keeps its cell and other tiles stop against it.
                if (tile == null || tile.getValue() == X_TILE) {
                    continue;
                }
                int nx = xx;
                int ny = yy;
                // Slides as far as empty cells go; nx, ny is where the tile lands if it doesn't
                // merge.
                while (grid.isCellWithinBounds(nx + vector[0], ny + vector[1])
                        && grid.field[nx + vector[0]][ny + vector[1]] == null) {
                    nx += vector[0];
                    ny += vector[1];
                }
                int mx = nx + vector[0];
                int my = ny + vector[1];
                Tile next = grid.isCellWithinBounds(mx, my) ? grid.field[mx][my] : null;
                grid.field[xx][yy] = null;
                // merged stops a tile made in this move from merging again. Example: row 2 2 2 _
                // swiped left: the tile at x=1 merges into 4 at x=0, which is marked, so the tile
                // at x=2 slides to x=1 and stays 2, giving 4 2 _ _ and score +4.
                if (next != null && next.getValue() == tile.getValue() && !merged[mx][my]) {
                    int value = tile.getValue() * 2;
                    grid.field[mx][my] = new Tile(mx, my, value);
                    merged[mx][my] = true;
                    anyMerge = true;
                    score += value;
                    // won only notes that the target was reached; the state changes after the new
                    // tiles are added.
                    won |= value >= getTargetValue();
                    moved = true;
                    if (animate) {
                        aGrid.startAnimation(mx, my, AnimationGrid.MERGE, xx, yy);
                    }
                } else {
                    grid.field[nx][ny] = new Tile(nx, ny, tile.getValue());
                    if (nx != xx || ny != yy) {
                        moved = true;
                        if (animate) {
                            aGrid.startAnimation(nx, ny, AnimationGrid.MOVE, xx, yy);
                        }
                    }
                }
            }
        }
        // A swipe that changes nothing leaves undo, score, tiles and state as they were.
        if (!moved) {
            return;
        }

        grid.undoField = before;
        lastScore = scoreBefore;
        lastGameState = gameState;
        canUndo = true;
        if (anyMerge && mSoundSwitch) {
            playSound(mWingSound);
        }
        highScore = Math.max(highScore, score);
        // Each changed move adds mPopTileNum tiles; addTile does nothing when the board is full.
        for (int i = 0; i < mPopTileNum; i++) {
            addTile(randomValue(), animate);
        }

        // A win counts only from GAME_NORMAL; under autorun it goes straight to endless, otherwise
        // the win state stops further moves until the player goes on.
        if (won && gameState == GAME_NORMAL) {
            if (mActivity.getAutorunState()) {
                gameState = GAME_ENDLESS;
                mActivity.setInstructionText();
            } else {
                gameState = GAME_WIN;
            }
        } else if (!movesAvailable()) {
            gameState = GAME_LOST;
            mActivity.setHighLightRestart();
            mActivity.displayInterstitial();
            if (mSoundSwitch) {
                playSound(mDieSound);
            }
        }
        mActivity.setScoreText(score, highScore);
        mView.invalidate();
    }

    public void revertUndoState() {
        if (canUndo) {
            aGrid.cancelAnimations();
            // Restored from a copy so later writes to field leave undoField as it is.
            grid.field = Grid.copy(grid.undoField);
            score = lastScore;
            gameState = lastGameState;
            // Only one step back: a second undo does nothing until another move succeeds.
            canUndo = false;
            mActivity.setScoreText(score, highScore);
            mView.invalidate();
        }
    }

    public void addRandomTileForSurvival() {
        addTile(randomValue(), mAnimation && !mIsAutoRun);
    }

    public boolean isFullGrid() {
        return grid.getAvailableCells().isEmpty();
    }

    public void setSoundSwitch(boolean on) {
        mSoundSwitch = on;
        if (on && soundPool == null) {
            // The pool and both sounds are built once, the first time sound is turned on.
            soundPool = new SoundPool.Builder().setMaxStreams(2).build();
            mWingSound = soundPool.load(mActivity, R.raw.sfx_wing, 1);
            mDieSound = soundPool.load(mActivity, R.raw.die, 1);
        }
    }

    public boolean getSoundSwitch() {
        return mSoundSwitch;
    }

    public void setAnimation(boolean on) {
        mAnimation = on;
        // Turning animation off drops running ones so tiles show in place at once.
        if (!on) {
            aGrid.cancelAnimations();
        }
    }

    public void setPopTileNum(int num) {
        mPopTileNum = num;
    }

    public void setIsAutoRun(boolean autoRun) {
        mIsAutoRun = autoRun;
    }

    void setPlayMode(int playMode) {
        mPlayMode = playMode;
    }

    /** The tile that wins, by board size: the table that setInstructionText shows. */
    private int getTargetValue() {
        // Chosen by column count alone. Example: a 4-wide board wins at 2048; a 3-wide board at
        // 256 in x tile mode and at 512 otherwise; 8 or any size not listed falls to the default.
        switch (numSquaresX) {
            case 3:
                return mPlayMode == X_TILE_MODE ? 256 : 512;
            case 4:
                return 2048;
            case 5:
                return 8192;
            case 6:
                return 32768;
            case 7:
                return 131072;
            default:
                return 4194304;
        }
    }

    private int randomValue() {
        // nextInt(10) gives 0 to 9, so nine draws in ten make a 2 and one in ten a 4.
        return mRandom.nextInt(10) < 9 ? 2 : 4;
    }

    private void addTile(int value, boolean animate) {
        List<int[]> cells = grid.getAvailableCells();
        if (!cells.isEmpty()) {
            // Picks uniformly among empty cells; a full board gets no tile.
            int[] cell = cells.get(mRandom.nextInt(cells.size()));
            grid.field[cell[0]][cell[1]] = new Tile(cell[0], cell[1], value);
            if (animate) {
                aGrid.startAnimation(cell[0], cell[1], AnimationGrid.SPAWN, cell[0], cell[1]);
            }
        }
    }

    /** Whether any cell is empty or two neighbours can merge. */
    private boolean movesAvailable() {
        // Checking only right and down neighbours still covers every adjacent pair once.
        for (int xx = 0; xx < numSquaresX; xx++) {
            for (int yy = 0; yy < numSquaresY; yy++) {
                Tile tile = grid.field[xx][yy];
                if (tile == null) {
                    return true;
                }
                if (tile.getValue() == X_TILE) {
                    continue;
                }
                if ((xx + 1 < numSquaresX && grid.field[xx + 1][yy] != null
                        && grid.field[xx + 1][yy].getValue() == tile.getValue())
                        || (yy + 1 < numSquaresY && grid.field[xx][yy + 1] != null
                        && grid.field[xx][yy + 1].getValue() == tile.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void playSound(int soundId) {
        // Callers check mSoundSwitch first, and setSoundSwitch(true) builds the pool in the same
        // call that turns it on.
        soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
    }
}
