/*
 * Holds a playlist's metadata, its tracks and a current index, and moves that index through the
 * tracks in play order. positionInOrder and indexAt map between a track's index and its place in
 * that order, either directly or through shuffleOrder. A fresh shuffle is generated whenever
 * SHUFFLE is on and the stored order does not match the list's size. A playlist comes from
 * Builder, directly or through Expander, which fills it from parallel arrays. It can also come
 * from a JSON file: FileHandler.read loads the JSON, the Playlist(FileHandler, Context)
 * constructor turns it into fields, and FileHandler.write produces the keys that constructor
 * reads.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with its current track and play order. next and previous follow
 * shuffleOrder in SHUFFLE mode and the list's own order otherwise.
 */
public class Playlist {

    public enum PlayMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * Why the list moves on: the user asked (MANUAL), or a track ended (COMPLETION).
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETION
    }

    String id;
    String name;
    String title;
    String description;
    String imageUrl;
    String category;
    String folder;
    ArrayList<AudioItem> items;
    /**
     * Track indices in play order, a permutation of 0..size()-1 once used in SHUFFLE mode; null
     * until the first shuffle, or when a file stored none.
     */
    ArrayList<Integer> shuffleOrder;
    PlayMode playMode = PlayMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    Builder.State loadState;
    long timestamp;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    /**
     * playerState, shuffleOrder and the current index are not taken from the builder, so a built
     * list starts Stopped, unshuffled and with no current track.
     */
    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        title = builder.title;
        description = builder.description;
        imageUrl = builder.imageUrl;
        category = builder.category;
        folder = builder.folder;
        items = builder.items;
        playMode = builder.playMode;
        repeatMode = builder.repeatMode;
        updateMode = builder.updateMode;
        loadState = builder.state;
        timestamp = builder.timestamp;
    }

    /**
     * Builds the playlist that a FileHandler read.
     */
    Playlist(FileHandler handler, Context context) throws IOException {
        // The JSON must already have been loaded by handler.read. A missing required key or an
        // unknown enum name surfaces as JSONException or IllegalArgumentException and is rethrown
        // as IOException.
        JSONObject json = handler.json;
        try {
            // A field that was null when written has no key at all, since JSONObject.put with a
            // null value removes the key; optString's fallback turns that back into null.
            id = json.optString("id", null);
            name = json.optString("name", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            imageUrl = json.optString("imageUrl", null);
            category = json.optString("category", null);
            folder = json.optString("folder", null);
            playMode = PlayMode.valueOf(json.getString("playMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            loadState = Builder.State.valueOf(json.getString("loadState"));
            playerState = AudioService.State.valueOf(json.getString("playerState"));
            timestamp = json.getLong("timestamp");
            JSONArray jsonItems = json.getJSONArray("items");
            items = new ArrayList<>(jsonItems.length());
            for (int i = 0; i < jsonItems.length(); i ++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                AudioItem.Builder itemBuilder = new AudioItem.Builder();
                itemBuilder.title = jsonItem.optString("title", null);
                itemBuilder.description = jsonItem.optString("description", null);
                itemBuilder.artist = jsonItem.optString("artist", null);
                itemBuilder.album = jsonItem.optString("album", null);
                itemBuilder.year = jsonItem.optString("year", null);
                itemBuilder.sourceUri = jsonItem.optString("sourceUri", null);
                itemBuilder.trackType = AudioItem.TrackType.valueOf(jsonItem.getString("trackType"));
                items.add(itemBuilder.build());
            }
            // shuffleOrder is optional: write leaves it out while it is null, and it then stays
            // null here.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i ++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            // Taken as stored, without the range check that setCurrentIndex applies.
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist", e);
        }
    }

    /**
     * The list's own setting, a boolean resource: true when the screen takes its list through
     * Audio547055_PlaylistManager.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Called before two playlists are compared field by field; the fields need no preparation.
     */
    static void prepareCompare() {
    }

    public int size() {
        // A list with null items, as Expander leaves for mismatched arrays, counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Null for an index off the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getSourceUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.sourceUri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // E.g. with 3 tracks, both 5 and -7 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, so no index counts as current when nothing is.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        // Identity rests on the id alone; two lists with no id count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * A new random play order over the whole list.
     */
    public void shuffle() {
        // Rebuilt from 0..size()-1 each time, so the previous order is dropped; e.g. 3 tracks may
        // give [2, 0, 1].
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i ++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order; false when the list has ended and nothing is current
     * to play. A track that ends stays current with ONE_TRACK; at the end of the order a MANUAL
     * move wraps, and a COMPLETION wraps only with ALL_TRACKS.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Only a finished track with a current index repeats; with nothing current, ONE_TRACK
        // falls through and starts from the first track in order.
        if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track, positionInOrder gives -1, so this becomes position 0, the first
        // in order. E.g. SHUFFLE with order [2, 0, 1] and current index 0: position 1 + 1 = 2, so
        // index 1 comes next.
        int position = positionInOrder(currentIndex) + 1;
        if (position >= size()) {
            // E.g. SEQUENTIAL with 3 tracks and current index 2: a COMPLETION with OFF gets
            // position 3, returns false and leaves index 2 current, while a MANUAL move wraps to
            // index 0.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // From the first position, or with no current track (-1 - 1 = -2), this wraps to the last
        // position, size() - 1; unlike next, repeatMode plays no part, and a non-empty list always
        // moves.
        int position = positionInOrder(currentIndex) - 1;
        if (position < 0) {
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * The index of the first track in play order.
     */
    int firstIndex() {
        // -1 for an empty list, the same marker used for no current track.
        return size() > 0 ? indexAt(0) : -1;
    }

    /**
     * This check can change state: in SHUFFLE mode, a missing order, or one whose length differs
     * from size() (e.g. after tracks were added), is replaced by a new shuffle.
     */
    private boolean isShuffled() {
        if (playMode != PlayMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int positionInOrder(int index) {
        if (index == -1) {
            return -1;
        }
        // An index that shuffleOrder does not hold gets indexOf's -1 and is treated like no
        // current track.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // position must lie in 0..size()-1; next and previous wrap it into that range before
        // calling.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    public static class Builder {

        public enum State {
            BUILDING,
            CANCELLED,
            COMPLETE
        }

        String id;
        String name;
        String title;
        String description;
        String imageUrl;
        String category;
        String folder;
        ArrayList<AudioItem> items;
        PlayMode playMode = PlayMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        long timestamp;
        /**
         * Volatile, so a state stored on one thread is seen by a reader on another.
         */
        volatile State state = State.BUILDING;

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Reads a playlist file (new FileHandler()) or writes one (new FileHandler(playlist)). The
     * file is the playlist as JSON.
     */
    static class FileHandler {

        enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a CANCELLED stored from another thread is seen by read's loop.
         */
        volatile State state = State.PENDING;
        /**
         * When the playlist was built.
         */
        long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        FileHandler() {
            this.playlist = null;
        }

        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't
         * be read or parsed.
         */
        void read(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancelling stops between buffers and returns without parsing, leaving state
                    // CANCELLED, json null and timestamp unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The whole file is parsed as one UTF-8 JSON object, matching the bytes write
                // produces; a missing or non-numeric timestamp also fails the read.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Needs a handler built with a playlist. The JSON's UTF-8 bytes go out with no length
         * prefix, and read parses the file to its end, so the file must hold nothing but this
         * playlist. The handler's state is not changed.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("category", playlist.category);
                json.put("folder", playlist.folder);
                json.put("playMode", playlist.playMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("updateMode", playlist.updateMode.name());
                json.put("loadState", playlist.loadState.name());
                json.put("playerState", playlist.playerState.name());
                json.put("timestamp", playlist.timestamp);
                // Written as the raw index, -1 included, and read back unchanged.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray jsonItems = new JSONArray();
                for (int i = 0; i < playlist.size(); i ++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("sourceUri", item.sourceUri);
                    jsonItem.put("trackType", item.trackType.name());
                    jsonItems.put(jsonItem);
                }
                json.put("items", jsonItems);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Playlist can't be written", e);
            }
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays, as the screen's direct branch does.
     */
    static class Expander {

        enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        final String id;
        final String name;
        String title;
        String description;
        String imageUrl;
        String category;
        String folder;
        volatile State state = State.PENDING;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Expander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Arrays of unequal length give a list with no items; a cancel stops between items and
         * leaves the list CANCELLED with no timestamp.
         */
        Playlist build() {
            // A cancel made before build keeps state CANCELLED; a list is still returned, but the
            // loop adds no items to it.
            if (! isCancelled()) {
                state = State.RUNNING;
            }
            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            builder.title = title;
            builder.description = description;
            builder.imageUrl = imageUrl;
            builder.category = category;
            builder.folder = folder;
            // E.g. 3 files but only 2 titles fails this test, so items stays null and size() is 0
            // rather than an error.
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                builder.items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length && ! isCancelled(); i ++) {
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.sourceUri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // An unknown track type name throws IllegalArgumentException out of build.
                    itemBuilder.trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                    builder.items.add(itemBuilder.build());
                }
            }
            // Items added before a cancel stay in the returned list.
            if (isCancelled()) {
                builder.state = Builder.State.CANCELLED;
            } else {
                builder.timestamp = System.currentTimeMillis();
                builder.state = Builder.State.COMPLETE;
                state = State.DONE;
            }
            return builder.build();
        }
    }
}
