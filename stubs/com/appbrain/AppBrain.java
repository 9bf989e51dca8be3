// Stand-in for the AppBrain ad SDK, which no registry here serves: it shows no ad and logs each
// interstitial it is asked for.
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AppBrain {
    private static final AppBrain ADS = new AppBrain();

    public static AppBrain getAds() {
        return ADS;
    }

    /**
     * Every call logs at once; the SDK's method may decline to show an ad, so counts here equal
     * calls, not ads.
     */
    public void maybeShowInterstitial(Context context) {
        Log.i("AppBrain", "interstitial shown");
    }
}
