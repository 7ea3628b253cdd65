package com.cynelia.maulidbarzanjimp3offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's artist, album and year tags off the main thread and hands them to its listener
 * on the main thread; null when they can't be read.
 */
abstract class TrackInfoTask<Params> extends BackgroundTask<Params, TrackInfo> {

    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Gives the retriever the track as its source; throws when it can't be read.
     */
    abstract void setSource(MediaMetadataRetriever retriever, Params source);

    @Override
    protected TrackInfo doInBackground(Params... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, params[0]);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // setDataSource throws for a source it can't reach or read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
