package com.cynelia.maulidbarzanjimp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, scheme://host:port/7.html, whose body (inside HTML
 * tags) is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". On failure onError gets the stream's source and -1 (the page can't be read), -3 (no
 * such page) or -2 (no connection), and then onLoaded gets StreamMetadata.empty().
 */
final class StreamMetadataTask extends BackgroundTask<String, StreamMetadata> {

    interface MetadataListener {
        void onLoaded(StreamMetadata metadata);

        void onError(String source, int error);
    }

    private final MetadataListener listener;
    private String source;
    private int error;

    StreamMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        source = params[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(source);
            connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
            // The server sends the stream itself instead of the page to a client that isn't a
            // browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return null;
            }
            return parse(connection.getInputStream());
        } catch (IOException e) {
            error = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private StreamMetadata parse(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        // The title is the last field and may itself hold commas.
        String[] fields = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onError(source, error);
            metadata = StreamMetadata.empty();
        }
        listener.onLoaded(metadata);
    }
}
