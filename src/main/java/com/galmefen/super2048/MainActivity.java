/*
 * Runs the game as an HTML page from the app's assets inside a WebView that has JavaScript, DOM
 * storage and a database enabled. A banner ad sits in adWrapper, and a Flurry session spans
 * onStart to onStop. The options menu shares, toggles full screen, opens settings or toggles night
 * mode. Night mode is a translucent dark window laid over the activity, tracked in mbNightMode and
 * the "night_mode" preference. onResume re-syncs the overlay from that preference, and onStop
 * removes it. The page can call fastSwitch through the "android" bridge to switch to
 * JavaMainActivity.
 */
package com.galmefen.super2048;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {
	AdView adView;
	TextView mNightView;
	/**
	 * Starts at 0, so the first back press always exceeds the 2000 ms gap and shows the tip.
	 */
	private long mExitTime;
	/**
	 * Whether the overlay is meant to be on screen; checkNightMode compares it with the stored
	 * preference.
	 */
	private boolean mbNightMode = false;
	private WindowManager mWindowManager;
	private WebView webview;

	public void share() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				"Check out this fun and addictive puzzle game!");
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				"http://zhushou.360.cn/detail/index/soft_id/201483556");
		startActivity(Intent.createChooser(sendIntent, "Choose..."));
	}
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		setContentView(R.layout.activity_main);
		this.webview = (WebView) findViewById(R.id.webview);
		this.webview.setInitialScale(1);
		WebSettings webSettings = this.webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Built from this class's package, e.g. "/data/data/com.galmefen.super2048/app_database/".
		webSettings.setDatabasePath("/data/data/" + getClass().getPackage().getName() + "/app_database/");
		// Every link is loaded in this same WebView instead of being handed to another app;
		// returning true marks the navigation as handled.
		this.webview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		this.webview.loadUrl("file:///android_asset/html/index.html");
		CookieManager cookieManager = CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		cookieManager.setAcceptCookie(true);
		// The page reaches WebAppInterface as the JavaScript object "android"; only methods marked
		// @JavascriptInterface are callable from it.
		this.webview.addJavascriptInterface(new WebAppInterface(),"android");
		LinearLayout adWrapper = (LinearLayout) findViewById(R.id.adWrapper);
		
		this.adView = new AdView(this);
		   this.adView.setAdSize(AdSize.BANNER);
		   this.adView.setAdUnitId("YOUR_AD_UNIT_ID");
		   adWrapper.addView(this.adView);
		   // Ad requests made on the emulator are flagged as test requests.
		   AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		   this.adView.loadAd(adRequest);
	}
	protected void onResume() {
		super.onResume();
		// Re-reading the preference on each resume picks up a night-mode change made in
		// SettingsActivity.
		checkNightMode();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_html5, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share:
			share();
			break;
		case R.id.fullscreen:
			fullScreenChange();
			break;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.night_mode:
			changeNightMode();
			break;
		}
		return false;
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.webview.restoreState(savedInstanceState);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's state goes into the same bundle that onRestoreInstanceState later passes
		// to restoreState, so its page history survives the activity being recreated.
		this.webview.saveState(outState);
	}

	/**
	 * 游戏开始时调用
	 */
	@Override
	public void onStart() {
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		super.onStart();
	}

	protected void onStop() {
		// Removing the overlay also resets mbNightMode to false. If the preference is still true,
		// the next onResume sees true differing from false and calls night() to add it back.
		freeNightView();

		FlurryAgent.onEndSession(this);

		super.onStop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
	    // The first press shows a tip and stamps the time. A second press
	    // within 2000 ms finishes and ends the process.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (System.currentTimeMillis() - this.mExitTime > 2000L){
	          Toast.makeText(this, getString(R.string.press_back_tips), Toast.LENGTH_SHORT).show();
	          this.mExitTime = System.currentTimeMillis();
	        }else{
	          finish();
	          System.exit(0);
	        }
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	private void checkNightMode() {
		boolean isNight = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("night_mode", false);
		// Acting only on a change avoids adding the overlay view a second time while it is already
		// attached.
		if (isNight != mbNightMode) {
			mbNightMode = isNight;
			if (mbNightMode)
				night();
			else
				day();
		}
	}

	private void changeNightMode() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		mbNightMode = !mbNightMode;
		// commit writes synchronously, so a later checkNightMode reads the toggled value and does
		// not undo it.
		sp.edit().putBoolean("night_mode", mbNightMode).commit();
		if (mbNightMode)
			night();
		else
			day();
	}
	private void night() {
		if (mNightView == null) {
			mNightView = new TextView(this);
			// ARGB colour with alpha 0x66 (102 of 255, about 40%) over black, which dims rather
			// than hides the game.
			mNightView.setBackgroundColor(0x66000000);
		}

		// The not-touchable and not-focusable flags let touches and keys pass through the overlay
		// to the game beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		lp.gravity = Gravity.BOTTOM;
		lp.y = 10;
		try {
			// Any exception from adding is printed and ignored, leaving the overlay off while
			// mbNightMode stays true.
			mWindowManager.addView(mNightView, lp);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * The view is kept after removal so night() can reuse it.
	 */
	private void day() {
		if (mNightView != null)
			try {
				mWindowManager.removeView(mNightView);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private void freeNightView() {
		if (mbNightMode)
			try {
				mWindowManager.removeView(mNightView);
				mbNightMode = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	public void fullScreenChange() {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference holds the current state and is flipped: when it is true, both window
		// flags are cleared and false is stored; otherwise both are set and true is stored.
		boolean fullScreen = mPreferences.getBoolean("fullScreen", false);
		
		WindowManager.LayoutParams attrs = getWindow().getAttributes();  
		if (fullScreen) {
			attrs.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);  
			getWindow().setAttributes(attrs);  
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			
			mPreferences.edit().putBoolean("fullScreen", false).commit();
		} else {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  
			getWindow().setAttributes(attrs);  
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			
			mPreferences.edit().putBoolean("fullScreen", true).commit();
		}
	}

    final class WebAppInterface {

        @JavascriptInterface
        public void fastSwitch() {
             Intent intent = new Intent(MainActivity.this,
             JavaMainActivity.class);
             intent.putExtra("FromHtml", 1);
             startActivity(intent);
             // This activity closes once the switch starts, so back from JavaMainActivity does not
             // return to the HTML version.
             finish();
	    }
	}
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem Item = menu.findItem(R.id.night_mode);
		// The item is titled with the mode it switches to, so it reads day_mode while night mode
		// is on.
		Item.setTitle(mbNightMode ? R.string.day_mode : R.string.night_mode);
		return super.onPrepareOptionsMenu(menu);
	}
}
