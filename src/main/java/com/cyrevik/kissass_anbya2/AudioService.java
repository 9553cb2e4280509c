/*
 * Plays one Playlist at a time. Commands come in as start intents (PLAY, PAUSE, STOP, PREVIOUS,
 * NEXT) or as bound calls. Each track gets a new MediaPlayer that is prepared asynchronously and
 * starts in onPrepared. At the end of a track the playlist's next() picks what follows, and if no
 * track remains the service stops. State, track, text, position and errors go out as local
 * broadcasts. A PLAY for a playlist the service does not hold is parked until the list's manager
 * calls onPlaylistLoaded.
 */
package com.cyrevik.kissass_anbya2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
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
 * The playback service. Screens bind to it (action START), hand it their Playlist and command it
 * by intent actions; it plays through MediaPlayer and reports by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each setState copies this into playlist.playerState as well.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.cyrevik.kissass_anbya2.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.cyrevik.kissass_anbya2.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.cyrevik.kissass_anbya2.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.cyrevik.kissass_anbya2.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.cyrevik.kissass_anbya2.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.cyrevik.kissass_anbya2.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.cyrevik.kissass_anbya2.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.cyrevik.kissass_anbya2.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.cyrevik.kissass_anbya2.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cyrevik.kissass_anbya2.extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = "com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.cyrevik.kissass_anbya2.broadcast.ERROR";
    /**
     * CHANNEL_ID is created on API 26 and later in buildNotification. NOTIFICATION_ID stays fixed,
     * so each startForeground replaces the same notification.
     */
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The interval between POSITION_CHANGED broadcasts while Playing.
     */
    private static final int POSITION_PERIOD_MS = 1000;

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /**
     * The track a PLAY for another playlist waits to start, with setAutoStart(true), until that
     * list is loaded. Screens reset both before each command, which drops the waiting request.
     */
    public int startIndex;
    /**
     * The waiting request is live only while this is true: isWaitingFor and managerReceiver act on
     * nothing else, and onPlaylistLoaded clears it before starting.
     */
    private boolean autoStart;
    /**
     * The localBroadcast value of the list the waiting PLAY is for, compared in isWaitingFor.
     */
    private String autoStartPlaylistId;
    /**
     * Kept so requestPlaylist can fire it again after onPlaylistExpanded.
     */
    private PendingIntent playlistLoadIntent;
    /**
     * At most one receiver is registered. A new waiting PLAY replaces it, and onDestroy
     * unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * A main-looper handler, so positionUpdater runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Set by playCurrent. stop leaves it in place, so fail can still name the track.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Never null, because setNowPlayingText maps null to "".
     */
    private String nowPlayingText = "";
    /**
     * The last PLAYER_TYPE from a bind or a PLAY. It is sent with every STATE_CHANGED broadcast.
     */
    private int playerType;

    /**
     * Reposts itself every POSITION_PERIOD_MS, but only while Playing. setState removes any
     * pending run first, so only one chain is ever active.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                sendPosition(getPosition());
                handler.postDelayed(this, POSITION_PERIOD_MS);
            }
        }
    };

    /** A manager read a fresh playlist: a PLAY waiting for it starts now. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // A manager may call from any thread. Posting moves the check and the start onto the main
        // thread, and the service is looked up when the runnable runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a list whose localBroadcast matches the waiting PLAY's id is taken. Any
                // other load leaves the current playlist alone.
                if (service != null && service.isWaitingFor(playlist)) {
                    service.autoStart = false;
                    service.playlist = playlist;
                    // A startIndex of -1 or one out of range makes selectTrack fall back to
                    // next(MANUAL).
                    selectTrack(playlist, service.startIndex);
                    service.playCurrent();
                }
            }
        });
    }

    /**
     * A manager expanded a playlist and is about to save it: a PLAY waiting for that list asks
     * for it again, and the manager loads it once saved.
     */
    static void onPlaylistExpanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(original)) {
                    service.requestPlaylist();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only if it still points here, so an older instance never wipes a
        // newer one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // If the binding intent has no PLAYER_TYPE, the previous value is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (playlist != null && ACTION_PREVIOUS.equals(action)) {
            playlist.previous();
            playCurrent();
        } else if (playlist != null && ACTION_NEXT.equals(action)) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX, or resumes it when it is the paused track. A PLAY for a playlist the
     * service does not hold (from a notification's PendingIntent) has the list's manager load it.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // For example, holding list "A" and receiving PLAY for "B" at index 3 stores startIndex 3,
        // sets autoStart, and asks B's manager to load it. A PLAY with no PLAYLIST_ID, or with A's
        // id, is handled below.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.localBroadcast))) {
            startIndex = index;
            autoStart = true;
            autoStartPlaylistId = playlistId;
            playlistLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            // The passed title, or "", is shown until the real track's text replaces it.
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            requestPlaylist();
        } else if (playlist != null) {
            // For example, paused on track 2: PLAY with index -1 or 2 resumes at the same
            // position, while PLAY with 5 prepares track 5 from the start.
            if (state == PlayerState.Paused && (index < 0 || index == playlist.getCurrentIndex())) {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            selectTrack(playlist, index);
            playCurrent();
        }
    }

    /** Makes index the list's current track, or the first in play order when index names none. */
    private static void selectTrack(Playlist playlist, int index) {
        playlist.setCurrentIndex(index);
        if (!playlist.isValidIndex(index)) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
    }

    private boolean isWaitingFor(Playlist list) {
        return autoStart && list != null && list.localBroadcast.equals(autoStartPlaylistId);
    }

    private void requestPlaylist() {
        // Without a load intent nothing is requested, and the PLAY waits for a matching
        // onPlaylistLoaded or a new command.
        if (playlistLoadIntent != null) {
            try {
                playlistLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                sendError(getString(R.string.error_no_playlist));
            }
        }
    }

    /** Reports a waiting PLAY whose playlist the manager could not load. */
    private void listenToManager(String prefix) {
        // The receiver of an earlier waiting PLAY is dropped, so only the latest manager is heard.
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        if (prefix == null) {
            return;
        }
        // For prefix "p.", the receiver hears "p.broadcast.PLAYLIST_NOT_LOADED" and
        // "p.broadcast.ERROR". The filter requires CATEGORY_DEFAULT, so those broadcasts must
        // carry it.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Once the waiting PLAY has started or been reset, the manager's failures are no
                // longer reported.
                if (autoStart) {
                    sendError(getString(R.string.error_no_playlist));
                }
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    /** Prepares the playlist's current track; it starts once prepared. */
    private void playCurrent() {
        // The old player is released first, so only one MediaPlayer exists. No current item,
        // whether at the end of the list or with no playlist, stops the service.
        releasePlayer();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset URLs are relative to the playlist's folder; for example, folder "a" with
                // url "b.mp3" opens "a/b.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken the descriptor, so closing afd here does not
                // affect playback.
                afd.close();
            } else {
                // REMOTE, LIVE and PLAYLIST items are played straight from their URL.
                player.setDataSource(this, Uri.parse(currentItem.url));
            }
        } catch (IOException e) {
            // fail stops the service and reports ERROR, and TRACK_CHANGED is not sent for this
            // track.
            fail();
            return;
        }
        setNowPlayingText(currentItem.title != null ? currentItem.title : currentItem.url);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // Preparing neither starts nor stops the foreground, so the previous track's notification
        // stays up while the next one prepares.
        setState(PlayerState.Preparing);
        // This returns at once, and onPrepared or onError follows later.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At a track's end, the repeat mode picks the next track or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // If next leaves no current item, playCurrent stops the service.
        playlist.next(Playlist.AdvanceReason.TRACK_END);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before stop, which keeps currentItem but clears the now-playing text.
        String title = currentItem.title != null ? currentItem.title : currentItem.url;
        stop();
        sendError(getString(R.string.audio_unable_to_play, title));
    }

    private void pause() {
        // Ignored unless Playing, so a pause while Preparing does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setNowPlayingText("");
        setState(PlayerState.Stopped);
        // This ends the started state; bound clients keep the service alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Reports the state, and keeps the service in the foreground, with its notification, while playing. */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra("com.cyrevik.kissass_anbya2.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Every change cancels the pending position tick. Playing restarts the chain with one
        // immediate send.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
            positionUpdater.run();
        } else if (newState != PlayerState.Preparing) {
            // Paused keeps the notification because stopForeground gets false; Stopped removes it.
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    /** The notification reopens the playing list's screen. */
    private Notification buildNotification() {
        // The channel is created again on every build, which is allowed for an existing channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // playlist.id is used as an activity class name; when it is null, tapping the notification
        // does nothing.
        if (playlist.id != null) {
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the
            // earlier intent's extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.cyrevik.kissass_anbya2.extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void sendPosition(int ms) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra("com.cyrevik.kissass_anbya2.extra.SEEK_POSITION", ms));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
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

    /** Playing from the network rather than from a bundled or local file. */
    public boolean isStreaming() {
        // Any non-asset URL starting with "http" counts, https included.
        return currentItem != null && !currentItem.isAsset() && currentItem.url.startsWith("http");
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded, so its duration and title can be read. */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** The position in ms, -1 for none. */
    public int getPosition() {
        // Only Playing or Paused reads the player; Preparing and Stopped give -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            // The requested ms is broadcast at once, not the position the player actually lands
            // on.
            sendPosition(ms);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
