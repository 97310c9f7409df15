/*
 * Checks the leaderboard screen, which signs in, submits stored best scores and shows the boards,
 * and the banner and interstitial ads in both main activities. The sign-in outcome is switched
 * through GoogleApiClient.setSignInWorks, and ads and analytics are observed through the logs
 * under their tags.
 */
package com.galmefen.super2048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardAndAdsTest {
    @Test
    public void leaderboardsSubmitTheStoredBestsShowTheBoardsAndFinishOnReturn() {
        // Three stored bests. The boards intent below is expected to carry the 4 by 4 and the 5 by
        // 5 X-tile ones but not the survival one, two extras in all.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("4_high score temp", 100).putLong("survival_4_high score temp", 15)
                .putLong("x_tile_5_high score temp", 30).commit();
        LeadboardActivity activity = Robolectric.buildActivity(LeadboardActivity.class).setup().get();

        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        Intent boards = shown.intent;
        assertEquals(100, boards.getLongExtra(activity.getString(R.string.leaderboard_4x4_mode), 0));
        assertEquals(30, boards.getLongExtra(activity.getString(R.string.leaderboard_5x5_xtile_mode), 0));
        assertFalse(boards.hasExtra(activity.getString(R.string.leaderboard_4x4_survival_mode)));
        assertEquals(2, boards.getExtras().size());
        assertFalse(activity.isFinishing());
        // The account picker of a sign-in answers too; only the boards' return ends the screen.
        activity.onActivityResult(activity.RC_RESOLVE, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());

        shadowOf(activity).receiveResult(boards, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedSignInSaysSoAndFinishes() {
        // The switch is static, so finally turns sign-in back on for the other tests.
        GoogleApiClient.setSignInWorks(false);
        try {
            LeadboardActivity activity = Robolectric.buildActivity(LeadboardActivity.class).setup().get();
            assertEquals("Sign In Failed. Please try again later.", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            // After the failure no boards intent is started.
            assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            GoogleApiClient.setSignInWorks(true);
        }
    }

    @Test
    public void bannersAreInPlaceAndAnInterstitialThatIsNotLoadedIsAskedForAgain() {
        JavaMainActivity main = Boards.launch(4).get();
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
        assertFalse(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());

        // The count before the call marks where new entries start. Exactly one more entry must
        // follow, and it must be a load request, since the interstitial has not been loaded.
        int requests = ShadowLog.getLogsForTag("InterstitialAd").size();
        main.displayInterstitial();
        assertEquals(requests + 1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").get(requests).msg.startsWith("loadAd"));

        // The web version also places a banner, as the first child of its ad wrapper.
        MainActivity html = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout wrapper = html.findViewById(R.id.adWrapper);
        assertTrue(wrapper.getChildAt(0) instanceof AdView);
    }
}
