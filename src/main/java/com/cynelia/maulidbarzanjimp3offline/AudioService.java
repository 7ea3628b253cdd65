package com.cynelia.maulidbarzanjimp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer, in the order the playlist's next and
 * previous give. Screens bind it for its state and send it intents; it reports through local
 * broadcasts and runs in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, which takes a playlist it waits for from onPlaylistLoaded and
     * onPlaylistExpanded.
     */
    private static volatile AudioService instance;

    int errorCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A PLAY waiting for its playlist: the playlist's id and the track index. resumePending says
     * whether it still starts when the playlist arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private boolean resumePending;

    /**
     * Called by the playlist manager, on its own thread, with each playlist it loads.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePendingPlaylist(loaded);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android O; the builder names the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.cynelia.maulidbarzanjimp3offline.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYLIST_LOAD_INTENT");
            // A playlist the service does not hold is loaded first; the track plays once the
            // manager hands it over.
            if (playlistId != null && loadIntent != null && (playlist == null || ! playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                resumePending = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            else {
                play(index);
            }
        }
        else if (getTogglePauseAction().equals(action)) {
            if (state == State.Playing) {
                mediaPlayer.pause();
                setState(State.Paused);
            }
            else if (state == State.Paused) {
                mediaPlayer.start();
                setState(State.Playing);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    String getPlayAction() { return "com.cynelia.maulidbarzanjimp3offline.audio.action.PLAY"; }
    String getTogglePauseAction() { return "com.cynelia.maulidbarzanjimp3offline.audio.action.TOGGLE_PAUSE"; }
    String getStopAction() { return "com.cynelia.maulidbarzanjimp3offline.audio.action.STOP"; }
    String getPreviousAction() { return "com.cynelia.maulidbarzanjimp3offline.audio.action.PREVIOUS"; }
    String getNextAction() { return "com.cynelia.maulidbarzanjimp3offline.audio.action.NEXT"; }
    State getState() { return state; }
    boolean isStopped() { return state == State.Stopped; }
    boolean isPaused() { return state == State.Paused; }
    boolean isPlaying() { return state == State.Playing; }
    boolean isPrepared() { return state == State.Playing || state == State.Paused; }
    boolean isStreaming() { return currentItem != null && currentItem.trackType.isStream(); }
    int getDuration() { return isPrepared() ? mediaPlayer.getDuration() : -1; }
    int getCurrentPosition() { return isPrepared() ? mediaPlayer.getCurrentPosition() : -1; }
    AudioItem getCurrentItem() { return currentItem; }
    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    Playlist.PlayMode getPlayMode() { return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL; }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { if (playlist != null) playlist.repeatMode = repeatMode; }
    void setResumePending(boolean resumePending) { this.resumePending = resumePending; }

    /**
     * The current item's title, else its source; the no-track text with none.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.sourceUri;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Plays the track at index; an index off the list starts the first track in play order. The
     * paused current track resumes where it was.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (state == State.Paused && playlist.isCurrentIndex(index)) {
            mediaPlayer.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : playlist.firstIndex());
        playCurrent();
    }

    private void takePendingPlaylist(Playlist loaded) {
        if (resumePending && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            resumePending = false;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /**
     * Prepares the playlist's current track asynchronously; onPrepared starts it.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        boolean trackChanged = ! AudioItem.isSameTrack(currentItem, item);
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        setState(State.Preparing);
        Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(textIntent);
        if (trackChanged) {
            broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        }
        try {
            // A track the screens' cache holds as downloaded plays from its file.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if (cache != null && cache.contains(item.sourceUri)) {
                mediaPlayer.setDataSource(cache.getPath(item.sourceUri));
            }
            else if (item.isAsset()) {
                // The asset path joins folder and source, as the screen does; a null or empty
                // folder uses the source alone. The player keeps its own copy of the descriptor.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.sourceUri : item.sourceUri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                mediaPlayer.setDataSource(this, Uri.parse(item.sourceUri));
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // Reported like a player error, after this call, so each failure's ERROR follows the
            // track tried before it; unless another track was started in between.
            final MediaPlayer failed = mediaPlayer;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer == failed) {
                        onPlaybackError();
                    }
                }
            });
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(textIntent);
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        errorCount = 0;
        setState(State.Playing);
    }

    /**
     * At a track's end the playlist decides what plays next; nothing does after the last track
     * unless it repeats.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.next(Playlist.AdvanceReason.COMPLETION)) {
            playCurrent();
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        return true;
    }

    /**
     * Tries the next track while fewer tracks than the list holds have failed in a row, else
     * stops. With repeat off the list ends after its last track, as at that track's end; the other
     * modes move on as a manual next does. ERROR goes out last, so the screen keeps showing it
     * over the next track.
     */
    private void onPlaybackError() {
        errorCount ++;
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        Playlist.AdvanceReason reason = playlist.repeatMode == Playlist.RepeatMode.OFF ? Playlist.AdvanceReason.COMPLETION : Playlist.AdvanceReason.MANUAL;
        if (errorCount < playlist.size() && playlist.next(reason)) {
            playCurrent();
        }
        else {
            stop();
        }
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the state on the service and its playlist, keeps the service in the foreground while a
     * track plays or the next one prepares, and broadcasts STATE_CHANGED.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else if (newState != State.Preparing) {
            stopForeground(true);
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.STATE", newState.name());
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The now-playing text; a tap opens the audio screen.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio547055.class);
        intent.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent("com.cynelia.maulidbarzanjimp3offline.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
