/*
 * Turns a swipe on the game view into moves. ACTION_DOWN records where the finger landed, and
 * ACTION_UP compares that point with the lift point. The axis with the larger travel picks the
 * direction passed to mView.game.move, after which gravity may add a move(2).
 */
package com.galmefen.super2048;

import android.view.MotionEvent;
import android.view.View;

public class InputListener2 implements View.OnTouchListener {
    private float x = 0;
    private float y = 0;
    private float startingX;
    private float startingY;
    private float mDx;
    private float mDy;
    MainView mView;

    public InputListener2(MainView view) {
        super();
        this.mView = view;
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                startingX = x;
                startingY = y;
                break;
            case MotionEvent.ACTION_UP:
                x = event.getX();
                y = event.getY();

                mDx = Math.abs(startingX - x);
                mDy = Math.abs(startingY - y);
                // A swipe counts only outside mView.mTimeOut and when either axis travelled at
                // least 30 pixels; a 25 px right, 10 px down drag sends no move.
                if (!mView.mTimeOut && (mDx >= 30 || mDy >= 30)) {
                    // Ties go horizontal, so 40 px right and 40 px down sends move(1).
                    if (mDx >= mDy) {
                        if (x > startingX) {
                            mView.game.move(1);
                        } else {
                            mView.game.move(3);
                        }
                    } else if (y > startingY) {
                        mView.game.move(2);
                    } else {
                        mView.game.move(0);
                    }

                    // With gravity on, every accepted swipe is followed by move(2), the code a
                    // downward swipe sends, so a downward swipe sends it twice.
                    if (mView.getGravity())
                        mView.game.move(2);
                }
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this listener, so ACTION_UP arrives.
        return true;
    }
}
