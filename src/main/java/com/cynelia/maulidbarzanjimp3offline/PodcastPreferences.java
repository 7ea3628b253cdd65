/*
 * Reports the player type, which is always the stream player, whatever the context.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
