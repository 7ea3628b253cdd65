package com.cynelia.maulidbarzanjimp3offline;

// SKELETON (issue 5)
final class StreamMetadataTask extends BackgroundTask<String, StreamMetadata> {

    interface PlaylistLoadListener {
        void onLoaded(StreamMetadata metadata);

        void onError(String source, int error);
    }

    private final PlaylistLoadListener listener;

    StreamMetadataTask(PlaylistLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        return StreamMetadata.empty();
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onLoaded(metadata);
    }
}
