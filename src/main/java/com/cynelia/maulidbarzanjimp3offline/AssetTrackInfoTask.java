package com.cynelia.maulidbarzanjimp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's artist, album and year tags; null when the file can't be read.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    /**
     * The descriptor is closed once the retriever has taken it.
     */
    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
