package com.cynelia.maulidbarzanjimp3offline;

import android.content.res.AssetFileDescriptor;

// SKELETON (issue 5)
final class AssetTrackInfoTask extends BackgroundTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
