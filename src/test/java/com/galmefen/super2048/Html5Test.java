/*
 * Checks the web version of the game: the activity loads the packed HTML page into its WebView,
 * the page calls a JavaScript bridge named android, and that bridge opens the native game. A
 * second test covers the menu night mode overlay, the settings screen and the first back press.
 */
package com.galmefen.super2048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Html5Test {
    @Test
    public void theGamePageIsPackedAndLoadedAndItsSwitchOpensTheNativeGame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // The page is loaded from the app's assets, and the packed file must contain the call that
        // the bridge answers.
        assertEquals("file:///android_asset/html/index.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("html/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("android.fastSwitch()"));
        }

        MainActivity.WebAppInterface bridge =
                (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
        // Called directly, as the page would call it. It starts the native activity with FromHtml
        // set to 1, which differs from the default 0 given to getIntExtra, and finishes this
        // activity.
        bridge.fastSwitch();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(JavaMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("FromHtml", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuNightModeAndSettingsWorkAndBackOnceShowsTheTip() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        // Night mode is counted as views added to the window manager: one more after the first
        // choice, and back to the starting count after the second.
        int before = windows.getViews().size();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.night_mode));
        assertEquals(before + 1, windows.getViews().size());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.night_mode));
        assertEquals(before, windows.getViews().size());

        // The settings choice starts SettingsActivity, read from the next started intent.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second press within two seconds ends the process, so the test stops after the first.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.press_back_tips), ShadowToast.getTextOfLatestToast());
    }
}
