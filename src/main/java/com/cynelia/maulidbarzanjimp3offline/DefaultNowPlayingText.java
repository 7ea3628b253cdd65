package com.cynelia.maulidbarzanjimp3offline;

import android.content.Context;

/**
 * The text shown and shared when nothing is playing: the app's name.
 */
final class DefaultNowPlayingText {

    private DefaultNowPlayingText() {
    }

    static int getSourceId(Context context) {
        return R.string.app_name;
    }

    static String getText(Context context, int sourceId) {
        return context.getString(sourceId);
    }

    static int resolveTheme(Context context) {
        return R.style.AppTheme;
    }
}
