// Stand-in for the Appnext interstitial SDK, which no registry here serves: it shows no ad and logs
// each interstitial it is asked for.
package com.appnext.appnextinterstitial;

import android.app.Activity;
import android.util.Log;

public class InterstitialManager {
    /**
     * The activity and type arguments are ignored; only the placement id reaches the log.
     */
    public static void showInterstitial(Activity activity, String placementId, int type) {
        Log.i("Appnext", "interstitial shown: " + placementId);
    }
}
