package com.cynelia.maulidbarzanjimp3offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON (issue 4): members the screen and the manager call; playback comes with issue 4.
public class AudioService extends Service {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    int errorCount;
    private Playlist playlist;
    private State state = State.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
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
    boolean isStreaming() { return false; }
    int getDuration() { return -1; }
    int getCurrentPosition() { return -1; }
    void seekTo(int position) { }
    AudioItem getCurrentItem() { return null; }
    String getNowPlayingText() { return getString(R.string.no_track); }
    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    Playlist.PlayMode getPlayMode() { return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL; }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { if (playlist != null) playlist.repeatMode = repeatMode; }
    void setResumePending(boolean resumePending) { }
}
