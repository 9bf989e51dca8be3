// Stand-in for the RevMob ad SDK, which no registry here serves: it shows no ad and logs each
// popup it is asked for.
package com.revmob;

import android.app.Activity;
import android.util.Log;

public class RevMob {
    public static RevMob start(Activity activity) {
        Log.i("RevMob", "started");
        return new RevMob();
    }

    /**
     * Each call logs "popup shown" at once; the SDK fetches the popup over the network before it
     * can appear.
     */
    public void showPopup(Activity activity) {
        Log.i("RevMob", "popup shown");
    }
}
