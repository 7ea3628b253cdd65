package com.cynelia.maulidbarzanjimp3offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. sourceUri is a path inside the playlist's asset folder (no scheme), or
 * a URI such as an http link or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final String sourceUri;
    public final TrackType trackType;

    AudioItem(Builder builder) {
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        sourceUri = builder.sourceUri;
        trackType = builder.trackType != null ? builder.trackType : TrackType.FILE;
    }

    /**
     * The shared item with no source.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the URI and drops a trailing '/', so two spellings of one source compare equal.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both items are there and play the same source.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.sourceUri != null && b.sourceUri != null
                && normalizeUri(a.sourceUri).equalsIgnoreCase(normalizeUri(b.sourceUri));
    }

    /**
     * A source with no scheme is a file inside the playlist's asset folder.
     */
    public boolean isAsset() {
        return sourceUri != null && sourceUri.length() > 0 && Uri.parse(sourceUri).getScheme() == null;
    }

    public boolean isWebLink() {
        if (sourceUri == null) {
            return false;
        }
        String scheme = Uri.parse(sourceUri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isDownloadable() {
        return isWebLink() && ! trackType.isStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(sourceUri);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            builder.sourceUri = in.readString();
            builder.trackType = TrackType.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public String sourceUri;
        public TrackType trackType = TrackType.FILE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
