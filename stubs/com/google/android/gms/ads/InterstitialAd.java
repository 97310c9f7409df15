package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ads library's full-screen ad. Nothing is ever loaded, so isLoaded() is false
 * and show() shows nothing; each request is written to the Android log under the tag
 * "InterstitialAd".
 */
public class InterstitialAd {
    private String mAdUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "loadAd " + mAdUnitId + " " + request + ": no ad");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i("InterstitialAd", "show: no ad loaded");
    }
}
