package com.cynelia.maulidbarzanjimp3offline;

interface TrackInfoListener {

    /**
     * On the main thread; null when the tags can't be read.
     */
    void onTrackInfo(TrackInfo info);
}
