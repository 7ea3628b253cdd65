package com.cynelia.maulidbarzanjimp3offline;

// SKELETON (issue 5)
final class StreamTrackInfoTask extends BackgroundTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    StreamTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
