package com.cynelia.maulidbarzanjimp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's glue, which is not part of this build: it shows no ad and leaves
 * the ad layout empty.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }

    static void refreshAds() {
    }
}
