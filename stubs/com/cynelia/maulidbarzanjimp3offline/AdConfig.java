package com.cynelia.maulidbarzanjimp3offline;

/**
 * Stand-in for the ad network's placement settings (see AdLoader): no ad is shown anywhere.
 */
final class AdConfig {

    private AdConfig() {
    }

    enum AdPlacement {
        CONTENT
    }
}
