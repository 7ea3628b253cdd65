package com.cynelia.maulidbarzanjimp3offline;

import android.net.Uri;

/**
 * The URIs that Html147575's link intents open.
 */
final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The URI an intent opens, as given; the callers' codes change nothing in it.
     */
    static Uri withCode(Uri uri, int code) {
        return uri;
    }

    /**
     * The URI a browser opens for a link: the link itself.
     */
    static Uri toExternal(Uri uri) {
        return uri;
    }
}
