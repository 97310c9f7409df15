/*
 * Shows the about screen with the installed version name and a feedback line that opens a mail
 * composer when tapped, and offers share and rate actions as public methods that build and launch
 * intents. On each resume it reads the night_mode preference and lays a translucent dark view over
 * the window through the WindowManager. On stop it removes that view. mbNightMode records whether
 * the overlay is meant to be attached, and checkNightMode, night, day and freeNightView all read
 * or change it, so the overlay is only added or removed when the preference and this flag
 * disagree.
 */
package com.galmefen.super2048;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class AboutActivity extends Activity {
    private WindowManager mWindowManager;
    /**
     * True while the dim overlay is meant to be attached. It starts false, so a stored true
     * preference triggers night() on the first resume.
     */
    private boolean mbNightMode = false;
    TextView mNightView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        setContentView(R.layout.about);

        // Stays "0" if the package lookup fails, so the label reads the version string followed by
        // ": 0" rather than null.
        String versionName = "0";

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tvVersion = (TextView) findViewById(R.id.about_version);
        tvVersion.setText(getString(R.string.version) + ": " + versionName);
        final TextView tvEmail = (TextView) findViewById(R.id.about_email);
        tvEmail.setText(getString(R.string.email) + ": feedback@mail.example");
        
        // Tapping the email line goes straight to feedback(), which builds its own mail intent.
        tvEmail.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not in onCreate, so a night_mode change made in another screen is
        // applied when the user returns here.
        checkNightMode();
    }

    /**
     * Hands plain text to whatever app the user picks from the system chooser; no result is read
     * back.
     */
    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this fun and addictive puzzle game!");
        intent.putExtra(Intent.EXTRA_TEXT, "http://zhushou.360.cn/detail/index/soft_id/201483556");
        startActivity(Intent.createChooser(intent, "Choose..."));
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Removing the overlay also resets mbNightMode, so the next onResume sees a mismatch and
        // re-adds the overlay if night_mode is still on.
        freeNightView();       
        super.onStop();
    }

    private void checkNightMode() {      
        boolean isNight = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("night_mode", false);
        // Acts only on a change: with the flag and the preference both true nothing happens, so
        // the same view is not added twice.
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
        // The overlay view is created once and reused. 0x66000000 is black with alpha 0x66, about
        // 40 percent opaque.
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
        // With bottom gravity, y shifts the full-size overlay 10 pixels up from the bottom edge.
        lp.gravity = Gravity.BOTTOM;
        lp.y = 10;
        
        // addView throws if the view is already attached; the exception is logged and the screen
        // carries on unchanged.
        try {
            mWindowManager.addView(mNightView,lp);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    private void day() {
        // If the overlay was never created there is nothing to remove. A removeView failure for a
        // detached view is only logged.
        if (mNightView != null) {
            try {
                mWindowManager.removeView(mNightView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void freeNightView() {
        // mbNightMode is cleared only when removeView succeeds, so after a failure the flag still
        // reads true.
        if (mbNightMode) {
            try {
                mWindowManager.removeView(mNightView);
                mbNightMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void feedback() {
        // Falls back to an empty string, giving a subject that ends in " v" when the package
        // lookup fails.
        String versionName = "";

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // ACTION_SENDTO with a mailto URI limits the choice to mail apps. The subject is the
        // feed_back string plus " v" and the version, for example ending in " v1.2" for version
        // name 1.2.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:feedback@mail.example"));
        intent.putExtra(Intent.EXTRA_EMAIL, "feedback@mail.example");
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.feed_back) + " v" + versionName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // startActivity throws when no app can handle the intent; catching the exception keeps the
        // about screen open.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the game's web page in whatever app handles the view action, with the same guard
     * against a missing handler.
     */
    public void rate() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://zhushou.360.cn/detail/index/soft_id/201483556"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
