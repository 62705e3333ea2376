package com.fensaDex;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad.
 */
final class AdHelper {
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void refreshAds() {
    }
}
