package com.cynelia.maulidbarzanjimp3offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of the track at a URL; null when they can't be read.
 */
final class StreamTrackInfoTask extends TrackInfoTask<String> {

    StreamTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // The form with headers is the one that reads from the network.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
