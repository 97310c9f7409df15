package com.google.android.gms.common.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play services client of one sign-in session. No account or server is
 * reached: connect() succeeds unless a test has turned sign-in off with setSignInWorks(false).
 * The session keeps the best score submitted to each leaderboard id.
 */
public class GoogleApiClient {
    private static boolean sSignInWorks = true;

    private boolean mConnected = false;
    private final Map<String, Long> mBestScores = new HashMap<String, Long>();

    /** For tests: whether the next connect() succeeds. */
    public static void setSignInWorks(boolean works) {
        sSignInWorks = works;
    }

    public void connect() {
        mConnected = sSignInWorks;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public Map<String, Long> getBestScores() {
        return mBestScores;
    }
}
