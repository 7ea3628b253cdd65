/*
 * Holds a track's artist, album and year as read; each may be null when its tag is absent.
 */
package com.cynelia.maulidbarzanjimp3offline;

/**
 * Tags read from a track.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
