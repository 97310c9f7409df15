/*
 * Shows a static contribution layout and wraps the visible period in a FlurryAgent analytics
 * session. It applies the same night-mode overlay scheme as the other screens. onResume compares
 * the night_mode preference with mbNightMode and adds or removes a translucent view through the
 * WindowManager. onStop removes the view and clears the flag, so the next resume applies it again.
 */
package com.galmefen.super2048;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class ContributionActivity extends Activity {
    private WindowManager mWindowManager;
    private boolean mbNightMode = false;
    TextView mNightView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        setContentView(R.layout.contribution);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkNightMode();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The session opened here is closed in onStop, pairing each start with an end for this
        // activity.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        // Clearing mbNightMode here lets checkNightMode re-add the overlay on the next onResume if
        // night_mode is still true.
        freeNightView();
        FlurryAgent.onEndSession(this);
        super.onStop();
    }


    private void checkNightMode() {      
        boolean isNight = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("night_mode", false);
        // Only a mismatch between the preference and the flag triggers work, so repeated resumes
        // with night mode on do not stack overlays.
        if (isNight != mbNightMode) {
            mbNightMode = isNight;
            if (mbNightMode){
                night();
            } else {
                day();
            }
        }
    }
    
    // Dims the screen with a translucent, non-touchable overlay
    private void night() {
        // The view is built once and kept for later resumes; only whether it is attached changes.
        if (mNightView == null){
            mNightView = new TextView(this);
            mNightView.setBackgroundColor(0x66000000);
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Bottom gravity with y = 10 lifts the full-size overlay 10 pixels from the bottom edge.
        // The flags above let touches and focus pass through to the activity.
        lp.gravity = Gravity.BOTTOM;
        lp.y = 10;
        
        try {
            // A failed addView, such as for a view already attached, is logged and ignored.
            mWindowManager.addView(mNightView,lp);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    private void day() {
        if (mNightView != null) {
            try {
                mWindowManager.removeView(mNightView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void freeNightView() {
        if (mbNightMode) {
            try {
                // The flag is reset only after a successful removal, which keeps it in step with
                // the overlay.
                mWindowManager.removeView(mNightView);
                mbNightMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
