// Stand-in for the Google Mobile Ads SDK's interstitial, which no registry here serves: a load
// leaves it loaded, and show logs instead of showing an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Loaded at once, whereas the SDK loads in the background and isLoaded() stays false until
        // the ad arrives.
        loaded = true;
        Log.i("AdMob", "interstitial loaded: " + adUnitId);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Logs even when nothing was loaded; the SDK shows nothing unless an ad is loaded.
     */
    public void show() {
        Log.i("AdMob", "interstitial shown: " + adUnitId);
    }
}
