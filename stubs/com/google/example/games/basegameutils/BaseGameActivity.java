package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play Games sample's base activity. It holds one client and signs in on
 * request with no account: beginUserInitiatedSignIn() reports the result at once through
 * onSignInSucceeded() or onSignInFailed().
 */
public abstract class BaseGameActivity extends Activity {
    private final GoogleApiClient mClient = new GoogleApiClient();

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();

    protected GoogleApiClient getApiClient() {
        return mClient;
    }

    protected boolean isSignedIn() {
        return mClient.isConnected();
    }

    protected void beginUserInitiatedSignIn() {
        mClient.connect();
        if (mClient.isConnected()) {
            onSignInSucceeded();
        } else {
            onSignInFailed();
        }
    }

    protected void reconnectClient() {
        mClient.disconnect();
        mClient.connect();
    }
}
