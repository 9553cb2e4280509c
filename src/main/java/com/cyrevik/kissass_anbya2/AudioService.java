package com.cyrevik.kissass_anbya2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service (step 1: its API only; playback comes in step 2). */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    public int startIndex;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist original) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
    }

    public String getPlayAction() {
        return "com.cyrevik.kissass_anbya2.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.cyrevik.kissass_anbya2.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.cyrevik.kissass_anbya2.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.cyrevik.kissass_anbya2.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.cyrevik.kissass_anbya2.audio.action.NEXT";
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return false;
    }

    public int getPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public void seekTo(int ms) {
    }

    public String getNowPlayingText() {
        return "";
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
