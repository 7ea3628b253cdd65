package com.cynelia.maulidbarzanjimp3offline;

/**
 * A live stream's figures from its Shoutcast status page. empty() is the one instance that stands
 * for no figures.
 */
final class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
