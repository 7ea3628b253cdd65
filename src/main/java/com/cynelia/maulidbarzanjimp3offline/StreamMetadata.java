package com.cynelia.maulidbarzanjimp3offline;

// SKELETON (issue 5)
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
