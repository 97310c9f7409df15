/*
 * Signs the player into Google Play Games and uploads best scores for classic, survival and x-tile
 * modes on boards 3x3 to 8x8. It then opens the all-leaderboards screen and closes itself when
 * that screen returns. onCreate only starts sign-in, and onSignInSucceeded does the upload first,
 * then requests the screen. On a failed sign-in it shows a toast and finishes. Each score is read
 * from default shared preferences under a key made of a mode prefix, the board size and
 * HIGH_SCORE.
 */
package com.galmefen.super2048;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

public class LeadboardActivity extends BaseGameActivity  {

    final int RC_RESOLVE = 5000;
    /**
     * Request code of the leaderboard screen; onActivityResult finishes this activity when a
     * result with this code comes back.
     */
    final int RC_UNUSED = 5001;
    /**
     * Suffix of every score key read here, e.g. "4_high score temp" for classic 4x4 and
     * "survival_4_high score temp" for survival 4x4. A key that is not found reads as 0, which no
     * mode submits.
     */
    public static final String HIGH_SCORE = "high score temp";
    TextView mNightView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing is uploaded here; uploading and showing the leaderboards wait for
		// onSignInSucceeded.
		if(!isSignedIn()) {
			beginUserInitiatedSignIn();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSignInFailed() {
		Toast.makeText(this, "Sign In Failed. Please try again later.",
				Toast.LENGTH_SHORT).show();
		// Closing after the toast means no leaderboard screen is attempted without a signed-in
		// client.
		finish();
	}

	@Override
	public void onSignInSucceeded() {
		// Scores are submitted before the leaderboard screen is requested.
		pushLeaderBoard();
		showLeaderboardsRequested();
	}

	private void pushLeaderBoard() {
		// When the client is not signed in, this call only reconnects and submits nothing.
		if (!isSignedIn()) {
			reconnectClient();
		} else {
			pushClassicLeadboard();
			pushSurvivalLeadboard();
			pushXtileLeadboard();
		}
	}

	/**
	 * Not signed in, it starts sign-in instead, and a later onSignInSucceeded comes back here
	 * through its own call.
	 */
	public void showLeaderboardsRequested() {
		if (isSignedIn())
			startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(
					getApiClient()), RC_UNUSED);
		else
			beginUserInitiatedSignIn();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		// The result is not checked. Any return from the leaderboard screen ends this activity;
		// other requests, such as a sign-in's account picker, leave it running.
		super.onActivityResult(requestCode, responseCode, intent);

		if (requestCode == RC_UNUSED)
			finish();
	}
	
	private void pushXtileLeadboard() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String id;
		long score;
		
		id = getString(R.string.leaderboard_3x3_xtile_mode);
		// X-tile scores are submitted only above 20, so a stored 20, or the default 0 for a
		// missing key, is skipped. Keys run "x_tile_3_high score temp" through "x_tile_8_high
		// score temp".
		score = settings.getLong("x_tile_" + 3 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_4x4_xtile_mode);
		score = settings.getLong("x_tile_" + 4 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_5x5_xtile_mode);
		score = settings.getLong("x_tile_" + 5 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_6x6_xtile_mode);
		score = settings.getLong("x_tile_" + 6 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_7x7_xtile_mode);
		score = settings.getLong("x_tile_" + 7 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_8x8_xtile_mode);
		score = settings.getLong("x_tile_" + 8 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);
	}
	
	private void pushSurvivalLeadboard() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String id;
		long score;
		
		id = getString(R.string.leaderboard_3x3_survival_mode);
		// Survival uses the same above-20 cutoff as x-tile, with keys "survival_3_high score temp"
		// through "survival_8_high score temp".
		score = settings.getLong("survival_" + 3 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_4x4_survival_mode);
		score = settings.getLong("survival_" + 4 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_5x5_survival_mode);
		score = settings.getLong("survival_" + 5 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_6x6_survival_mode);
		score = settings.getLong("survival_" + 6 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_7x7_survival_mode);
		score = settings.getLong("survival_" + 7 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_8x8_survival_mode);
		score = settings.getLong("survival_" + 8 + "_" + HIGH_SCORE, 0);
		if (score > 20)
			Games.Leaderboards.submitScore(getApiClient(), id, score);
	}
	
	private void pushClassicLeadboard() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String id;
		long score;
		
		id = getString(R.string.leaderboard_3x3_mode);
		// Classic keys carry no mode prefix ("3_high score temp"), and any positive score is
		// submitted.
		score = settings.getLong("" + 3 + "_" + HIGH_SCORE, 0);
		if (score > 0)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_4x4_mode);
		score = settings.getLong("" + 4 + "_" + HIGH_SCORE, 0);
		if (score > 0)
			Games.Leaderboards.submitScore(getApiClient(), id, score);
		
		id = getString(R.string.leaderboard_5x5_mode);
		score = settings.getLong("" + 5 + "_" + HIGH_SCORE, 0);
		if (score > 0)
			Games.Leaderboards.submitScore(getApiClient(), id, score);
		
		id = getString(R.string.leaderboard_6x6_mode);
		score = settings.getLong("" + 6 + "_" + HIGH_SCORE, 0);
		if (score > 0)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_7x7_mode);
		score = settings.getLong("" + 7 + "_" + HIGH_SCORE, 0);
		if (score > 0)
			Games.Leaderboards.submitScore(getApiClient(), id, score);

		id = getString(R.string.leaderboard_8x8_mode);
		score = settings.getLong("" + 8 + "_" + HIGH_SCORE, 0);
		if (score > 0)
			Games.Leaderboards.submitScore(getApiClient(), id, score);
	}
}
