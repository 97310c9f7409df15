package com.galmefen.super2048;

import java.util.ArrayList;
import java.util.List;

/**
 * The tile animations that MainView draws: a tile sliding in from its old cell, a merged tile
 * that pulses, and a new tile that grows. Each runs for a fixed time on the view's clock.
 */
public class AnimationGrid {
    public static final int MOVE = 0;
    public static final int MERGE = 1;
    public static final int SPAWN = 2;
    static final long MOVE_TIME = 100;
    static final long GROW_TIME = 150;

    static class AnimationCell {
        final int x;
        final int y;
        final int type;
        final int fromX;
        final int fromY;
        final long duration;
        long elapsed = 0;

        AnimationCell(int x, int y, int type, int fromX, int fromY, long duration) {
            this.x = x;
            this.y = y;
            this.type = type;
            this.fromX = fromX;
            this.fromY = fromY;
            this.duration = duration;
        }

        /** How far the animation has run, from 0 to 1. */
        float progress() {
            return Math.min(1f, (float) elapsed / duration);
        }
    }

    private final List<AnimationCell> mCells = new ArrayList<AnimationCell>();

    public void startAnimation(int x, int y, int type, int fromX, int fromY) {
        long duration = type == MOVE ? MOVE_TIME : GROW_TIME;
        mCells.add(new AnimationCell(x, y, type, fromX, fromY, duration));
    }

    /** Moves every animation on by the time since the last frame and drops those that ended. */
    public void tickAll(long timeElapsed) {
        for (int i = mCells.size() - 1; i >= 0; i--) {
            AnimationCell cell = mCells.get(i);
            cell.elapsed += timeElapsed;
            if (cell.elapsed >= cell.duration) {
                mCells.remove(i);
            }
        }
    }

    public boolean isAnimationActive() {
        return !mCells.isEmpty();
    }

    public AnimationCell getAnimationCell(int x, int y) {
        for (AnimationCell cell : mCells) {
            if (cell.x == x && cell.y == y) {
                return cell;
            }
        }
        return null;
    }

    public void cancelAnimations() {
        mCells.clear();
    }
}
