// Stand-in for the Google Mobile Ads SDK's banner, which no registry here serves: an empty view
// that logs each ad request it loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    /**
     * The attributes go only to View, so no ad size or unit id is read from the layout, as the
     * SDK's banner does.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs; the SDK fetches and draws a banner and rejects a load when ad size or unit id is
     * unset, which this never checks.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdMob", "banner loaded");
    }
}
