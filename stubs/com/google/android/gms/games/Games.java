package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;

/**
 * Stand-in for Play Games' leaderboards. Scores stay in the signed-in client, the best one per
 * leaderboard id; the leaderboards intent carries them as extras, one long per id, since no
 * Play Games app is there to show them.
 */
public final class Games {
    private Games() {
    }

    public static final class Leaderboards {
        public static final String ACTION_SHOW_LEADERBOARDS =
                "com.google.android.gms.games.SHOW_LEADERBOARDS";

        private Leaderboards() {
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            Map<String, Long> best = client.getBestScores();
            Long old = best.get(leaderboardId);
            if (old == null || score > old) {
                best.put(leaderboardId, score);
            }
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            Bundle scores = new Bundle();
            for (Map.Entry<String, Long> entry : client.getBestScores().entrySet()) {
                scores.putLong(entry.getKey(), entry.getValue());
            }
            return new Intent(ACTION_SHOW_LEADERBOARDS).putExtras(scores);
        }
    }
}
