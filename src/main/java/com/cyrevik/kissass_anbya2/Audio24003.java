/*
 * Shows one fixed playlist of audio tracks in a list, with play, pause, previous, next, shuffle
 * and repeat controls and a seek bar, and drives a bound AudioService by sending it start-service
 * intents. The playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio24003_PlaylistManager service, which reports back through local broadcasts to
 * PlaylistManagerReceiver. The service reports playback state, position and errors through local
 * broadcasts to AudioServiceReceiver. Both receivers and the service binding are set up in onStart
 * and removed in onStop. Shuffle and repeat modes live in shared preferences and are copied into
 * both the activity's playlist and the service's. A long press on a track opens a context menu for
 * a track info dialog, for setting the track as ringtone, notification or alarm sound after the
 * needed permission steps, and for sharing.
 */
package com.cyrevik.kissass_anbya2;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons and for TrackListAdapter's row clicks
 * and row context menus, so all user input arrives through onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio24003 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    // Instance variables
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found.
     * Several branches compare it with R.string.no_track to decide whether a real title may be
     * overwritten or cleared. It is saved in onSaveInstanceState and put back in onCreate.
     */
    private String statusText;
    /**
     * Looked up once in onCreate; every receiver registration and unregistration in onStart and
     * onStop goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null only while registered: onStart creates and registers it only when the field is
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Turns the service's local broadcasts (state change, position, now-playing text, track
     * change, error) into updates of the title, times, seek bar, buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service holds a playlist other than this
            // activity's, so the controls here never mirror another list. isPlaylistPlaying checks
            // only which list the service holds, not whether it is playing.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.STATE");
                intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the extra names no PlayerState
                // constant, and NullPointerException when the extra is missing, so the service
                // must always send a valid state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, any blinking stops and the seek bar and current time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi also sets the seek bar maximum and total time and starts
                        // the once-a-second progress updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused: the play button returns and the current time starts blinking until a
                    // later Preparing, Playing or Stopped state calls stopTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets the seekBar field to null, so it is looked up again before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked only when it shows real text, so the "no track"
                        // placeholder is left in place. For example, if the title reads a song
                        // name, it becomes empty.
                        if (
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // After every state change the rows are redrawn so the adapter can show which
                // track is current and in what state.
                RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and the current-time label. The position
                // is in the same unit the seek bar maximum was set from (getDuration), and
                // TimeFormatter turns it into the label text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the "no track" string. A non-empty text is
                // replaced by an empty string while the service is stopped and the title already
                // shows something other than the placeholder, which matches the Stopped branch
                // above.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                }
                else if (
                    audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                    trackName = "";
                }
                setTrackTitle(trackName);
            }
            else if ("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            }
            else if ("com.cyrevik.kissass_anbya2.broadcast.ERROR".equals(action)) {
                // A service error replaces the title text; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart only while null and unregistered and set to null in onStop, like the
     * other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * cacheServiceBound and audioCacheService are set only by cacheConnection. The cache menu
     * cases and PlaylistCacheTask call audioCacheService directly when it is non-null, and
     * otherwise send start-service intents or skip the work.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheHandle cacheConnectionInfo;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceReference. One file is then
            // preloaded and another is set as the current cache file, in that order.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.preloadFile("audio_cache.dat");
            audioCacheService.setCurrent("Audio24003_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and the handle are cleared here; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            cacheConnectionInfo = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * When true, the options menu keeps the refresh item. It is set when the playlist can be
     * expanded and is saved across recreation under "NeedRefreshAction".
     */
    private boolean refreshActionNeeded;
    /**
     * Set when showRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
     * expands the refresh item once it has been found.
     */
    private boolean progressWhenReady;
    /**
     * Created and registered in onStart only while null, and unregistered and set to null in
     * onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Handles the playlist manager's results. The manager hands the playlist over through its
     * static getLoadedPlaylist, not in the broadcast intent, so each branch reads it from there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service
                // holds no playlist or holds one isSameAs the old activity playlist. In that case
                // the service is moved onto the new list, while a service busy with another list
                // is left alone.
                boolean bindToPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle modes come from preferences and override whatever modes the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio24003_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // The playlist field already points at the loaded list at this call, so
                    // bindLoadedPlaylist compares the service's list against the new list and
                    // keeps the service's current track selected in it.
                    bindLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back right away. savePlaylist also republishes it
                    // as the manager's loaded playlist before sending the save request.
                    savePlaylist();
                    if (bindToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // If the service is paused on this list, the time starts blinking, as the
                    // Paused state broadcast would do.
                    if (
                        audioService != null &&
                        isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is delivered, it is rebuilt from the resource arrays by
                // expandPlaylist, whose result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // spinner is collapsed whether or not a playlist came back.
                boolean bindToPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio24003_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    bindLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (bindToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            }
            else if ("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on a status name that PlaylistStatus lacks. Only ERROR_EXPANDING
                // changes the UI, by collapsing the refresh spinner; load and save errors fall
                // through without action.
                String errorType = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorType);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The activity's own list. The service may hold this same object, an equal copy or a different
     * list, and the isSameAs checks against audioService.getPlaylist() decide whether the controls
     * follow the service.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and set to null in onDestroy; each use checks it for null first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the connection reports a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop, so onStart does not issue a second bind while
     * one is still in progress.
     */
    private boolean serviceBindRequested = false;
    /**
     * When true, track 0 plays once the service and the playlist are both ready. onCreate resets
     * it to false, and the auto-play checks clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set from Playlist.isExpandable over the track types and files. It decides whether the
     * playlist goes through the manager (load, expand, save) or is built directly from resources,
     * and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * The four menu flags each gate both adding their context-menu entry and handling a click on
     * it. Ringtone also requires hasPhoneService.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false, it removes
     * the item.
     */
    private boolean shareActionVisible = true;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    // UI Instance variables
    private int toolbarSwatchColor;
    /**
     * -1 means not yet resolved; onCreate fills it from the theme. It is used only to name a color
     * in the share text when no track label is available.
     */
    int accentColor = -1;
    protected RecyclerView playlistView;
    /**
     * Created in onCreate. savePlaybackState reads the first fully visible row from it, and
     * refreshPlaylistView scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when that item is
     * removed. showRefreshAction and hideRefreshAction act on it only when it is non-null.
     */
    private MenuItem refreshMenuItem;

    // UI Dialogs
    boolean showingTrackInfo;
    /**
     * The dialog's scroll offset. It is read from the live dialog in onSaveInstanceState, reset by
     * prepareTrackInfoDialog and applied by updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. They are filled by showTrackInfoNow or
     * TrackInfoLoadListener, shown by updateTrackInfoViews, and saved and restored across
     * recreation. An empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog reads it to start the fetch, and it is cleared when the result arrives or
     * the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. Cancelling the progress dialog cancels it, and onDestroy cancels it
     * too.
     */
    LoadTask trackInfoTask;
    /**
     * Compared against a stream's url in isNotLastBad. When they match, no metadata request is
     * made and an empty result is shown. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The view inflated for dialog 2 in onCreateDialog; updateTrackInfoViews and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * Cancelled and set to null in onStop.
     */
    private PlaylistCacheTask cacheSyncTask;

    // pending operations
    private int permissionRequestCode = -1;
    /**
     * -1 means no request is pending. Codes 1, 2 and 3 stand for ringtone, notification sound and
     * alarm sound, and the track index goes with them. Both are carried across the permission
     * dialog, the system request and the write-settings screen, and are reset to -1 after every
     * outcome.
     */
    private int permissionTrackIndex = -1;

    // streaming options
    private PlayerType streamType = PlayerType.STREAM;

    // Notifications
    private Toast toast = null;

    // UI for music controls
    private int activeIconColor = 0xdfffffff;
    /**
     * Both icon colors start as the same translucent white and are replaced by applyToolbarColors.
     * Play, pause, previous, next and the time labels use the active color, and the shuffle and
     * repeat icons switch between the two by mode.
     */
    private int inactiveIconColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick. stopTimeBlink does not reset it, so a new blink can start with
     * either phase.
     */
    private boolean textBlinkOn = false;
    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(
        new Runnable() {
            // Each tick shows the label if textBlinkOn is true and hides it otherwise, then flips
            // the flag. Starting from false, the first tick hides the time.
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (textBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    textBlinkOn = !textBlinkOn;
                }
            }
        }
    );
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * (track info results and errors) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and time label to the service's position, then reschedules itself on the
     * seek bar every 1000 ms while the service reports playing. The chain ends at the first tick
     * that finds playback stopped, or when the service or seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none yet, so the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Track list display
    private int displayRotation = -1;
    /**
     * Read from the launch intent extra "AutoPlayTrack", with -1 meaning none. The first of
     * onServiceConnected or refreshPlaylistView that has both a playlist and the service consumes
     * it once.
     */
    private int autoPlayTrackIndex = -1;

    // Binds to audio service
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on binding. The UI is refreshed first, then the two playlists are reconciled, any
        // pending auto-play is carried out, and finally the shuffle and repeat icons are set from
        // preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // If the service is already paused on this list, the time starts blinking as though a
            // Paused broadcast had arrived.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Reconciliation: a service with no playlist or an empty one gets this list without
            // auto-starting. A service holding the same list gives its instance to the activity
            // and the adapter, so both share one current index and state. A service busy with a
            // different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A launch-requested track plays only if the service is stopped, or paused on a
                // different list, so playback already under way is not interrupted. For example,
                // if the service is paused on this same list, nothing starts. The index is cleared
                // either way so it runs only once.
                if (autoPlayTrackIndex >= 0) {
                    boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Unlike the check in refreshPlaylistView, a pending auto-play here starts
                    // track 0 without looking at the service's state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Helper methods
    private boolean isPlaylistPlaying() {
        // True whenever the service holds a playlist isSameAs this activity's, whether it is
        // playing, paused or stopped. Most UI updates and the receivers are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    private boolean isNotLastBad(String trackFile) {
        // Null is never "not last bad", so a track without a url is treated like the stream that
        // failed last.
        return trackFile != null && !trackFile.equals(lastBadHtml);
    }
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
        // false, and that blocks the ringtone entry and the ringtone type in startSetRingtone.
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the result is true;
        // from API 23 on, Settings.System.canWrite decides.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    private SharedPreferences getPrefs() {
        // One named preferences file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
        // activity-private preferences that savePlaybackState and refreshPlaylistView use for the
        // list position.
        return getSharedPreferences("com.cyrevik.kissass_anbya2.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF. valueOf throws on an unknown name and never returns
        // null, so the fallbacks to the playlist, then the service, then OFF are reached only when
        // getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =
                Playlist.RepeatMode.valueOf(
                    prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        // Works like getRepeatMode: the stored name defaults to SEQUENTIAL and valueOf throws on
        // an unknown one. The playlist, service and SEQUENTIAL fallbacks apply only when there are
        // no preferences.
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                Playlist.PlaylistMode.valueOf(
                    prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.PlaylistMode.SEQUENTIAL.name()));

        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            else if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            return Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {

        // Stores the first fully visible row, or 0 when none is fully visible (-1), so
        // refreshPlaylistView can scroll back there. commit writes synchronously. It is called
        // from onPause and before a refresh.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", position);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {

        // Maps RingtoneManager type constants to display labels: TYPE_RINGTONE (1),
        // TYPE_NOTIFICATION (2) and TYPE_ALARM (4). These differ from the 1, 2, 3 permission
        // request codes, and any other value throws IllegalArgumentException.
        int stringRes = -1;
        switch (ringtoneType) {
            case 1:
                stringRes = R.string.ringtone;
                break;
            case 2:
                stringRes = R.string.notification_sound;
                break;
            case 4:
                stringRes = R.string.alarm_sound;
                break;
        }
        if (stringRes == -1) {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringRes);
    }

    private void updatePlayerUi() {

        // The seek bar is looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle layout: when the service is not bound or holds another list, seeking is
            // disabled, both times show 0:00 and the title shows the "no track" placeholder.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // A title from the service is used only when no real title is shown. playTrack and
                // onStop set trackTitleView to null, so after a new track starts this branch
                // always fetches the now-playing text.
                if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    String trackName = audioService.getNowPlayingText();
                    setTrackTitle(trackName);
                }
                int position = audioService.getPosition();
                String currentTime = "0:00";
                // A position or duration of -1 means the service has none, so the label stays at
                // 0:00 and the seek bar at 0.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);

                int total = audioService.getDuration();
                String totalTime = "0:00";
                if (total != -1) {
                    totalTime = TimeFormatter.format(total);
                }
                setTotalTime(totalTime);

                // The progress loop starts only while playing, and the Playing broadcast calls
                // this method again when playback starts.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on every call. Only user drags seek, and only
            // when the service holds this list; the time label follows the thumb whenever the
            // service is bound.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                }
            );

            // The final button state comes from the service's playing flag, filtered again by
            // isPlaylistPlaying inside updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {

        // Stored first so that the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can continue with the same track and type.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, either a rationale dialog is shown or the system request is
            // made directly. The result arrives in onRequestPermissionsResult under the same
            // request code, 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored field rather than the parameter because it
                                    // runs later, from the dialog.
                                    ActivityCompat.requestPermissions(
                                        Audio24003.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Already granted: the request code picks the ringtone type at once. Example: code 2
            // sets the track as the notification sound. A code other than 1, 2 or 3 does nothing,
            // and the pending values are cleared in every case.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    //////////////////////////////////////////////////////////
    // DEALING WITH PLAYLIST

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist itself is published through the
        // manager's static setLoadedPlaylist before the service starts.
        Intent intent = new Intent(
                "com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.action.SAVE",
                        null, this, Audio24003_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio24003_playlist.json");
        Audio24003_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilllis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 24
        // hours, or 0 when a track info dialog was showing or pending; onRestart passes 86400000,
        // which is also 24 hours.
        Intent intent = new Intent(
                "com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.action.LOAD",
                        null, this, Audio24003_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio24003_playlist.json");
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilllis);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used so the request does not depend on this activity
        // instance.
        Intent intent = new Intent(
                "com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio24003_PlaylistManager.class);
        // A seed playlist carrying the current modes and this class name as id is published as the
        // loaded playlist. The manager is then given the four resource array ids to fill it from,
        // and the file name to save it to afterwards.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio24003/playlist_234847_62321_24003";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playlistMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio24003_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio24003_track_files);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio24003_track_titles);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio24003_track_descriptions);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio24003_track_types);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio24003_playlist.json");
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner, or marks it to show once the menu exists. PLAYLIST_EXPANDED
        // or ERROR_EXPANDING hide it again.
        showRefreshAction();
    }

    private void bindLoadedPlaylist(Playlist loadedPlaylist) {
        // Does nothing unless both the service and the loaded list exist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // The playlist field already points at the loaded list at both call sites, so this
                // asks whether the service's list still equals the new one. If it differs and is
                // not isSameAs the new list, the service is playing other content and is left
                // untouched.
                if (!servicePlaylist.equalsPlaylist((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Keep the track the service is currently on selected in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes over the service's player state so the rows show the right
                // state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached both when the lists match and when the service holds no playlist, so a bound
            // service always ends up on the loaded list here.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaylistView() {

        // The first call creates the adapter with the row layout; later calls hand the current
        // playlist to the existing adapter.
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio24003);
            playlistView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row that savePlaybackState stored, or to row 0 when nothing is
        // stored.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Pending auto-play runs here once the playlist arrives after the service has bound.
            // It follows the same rule as onServiceConnected: play only when the service is
            // stopped, or paused on another list.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before autoPlayPending is cleared.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void showRefreshAction() {

        // The flag is set first and cleared only when the menu item already exists, so a call made
        // before onCreateOptionsMenu is replayed there.
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            progressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {

        // Also clears progressWhenReady, so a later menu creation does not show the spinner again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    ////////////////////////////////////////////////
    // Track selection handling

    @Override
    public void onItemClick(int viewId) {

        // A negative id, such as a row with no position, is ignored.
        if (viewId < 0) {
            return;
        }
        playTrack(viewId);
        String event = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    private void playTrack(int viewId) {

        // The activity list's current index moves even when the service is not bound, so the row
        // selection follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(viewId);
        }
        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem)adapter.getItem(viewId);
        }

        // Nothing plays unless the adapter yields an item at that position and the service is
        // bound. The service gets this list without auto-starting, then a play intent with the
        // index starts the track.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", viewId);
            startService(intent);

            // Setting trackTitleView to null makes updatePlayerUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // If the connection has dropped, the play intent is also used to bind again;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /////////////////////////////////////////////
    // Audio info display

    private void setTrackTitle(String status) {

        // The text is stored before the view lookup so that it is saved across recreation and
        // compared later even when the view is missing.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setCurrentTime(String time) {

        // The view is looked up lazily, because the controls are inflated from a ViewStub in
        // onCreate.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {

        // Looked up lazily, like the current-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void stopTimeBlink() {

        // Works only once the current-time view has been found. The label is forced visible
        // because the blink may have stopped in its hidden phase.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////////
    // Play/pause buttons

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the caller says playing and the service holds this
        // list; in every other case the play button shows. Exactly one of the two is visible.
        boolean isCurrentPlaylist = false;
        if (isPlaying && isPlaylistPlaying()) {
            isCurrentPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /////////////////////////////////////////////
    // Shuffle button

    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only recolors, keeping whatever drawable the button has. SEQUENTIAL and any
            // other mode reset the drawable and use the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String result) {
        // Turning shuffle on reshuffles the activity's list at once; turning it off only changes
        // the mode.
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no activity list or
                // sharesOrderWith reports that the two orders differ, so a list the two already
                // share is not shuffled twice.
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Saved to preferences with commit, so getShuffleMode reads the new value at once. A toast
        // appears only for a non-empty message; the options-menu path passes null.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                spe.commit();
            }
        }
        if (result != null && result.length() > 0) {
            showToast(result);
        }
    }

    /////////////////////////////////////////////
    // Repeat button
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // OFF and any other mode show the plain repeat icon in the inactive color; ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the mode through setRepeatMode, the activity's list through its
        // field, and preferences store it for getRepeatMode. The service is updated even when it
        // holds another list.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //////////////////////////////////////
    // Notifications

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, so callers switch on the button id: OK continues the
        // request, anything else clears it. Dismissing with back or a tap outside goes to
        // cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // One Toast is created lazily and reused, with its text replaced on each call. Null or
        // empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void applyToolbarColors(int wantedActiveIconColor) {

        // -1 means "derive from the theme": the active color becomes the primary color of the
        // toolbar theme, if one is set, and otherwise keeps its current value.
        if (wantedActiveIconColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context themeResId = ThemeUtils.resolveTheme(this, toolbarThemeAttr);
                int textColor = ThemeUtils.getPrimaryColor(themeResId);
                activeIconColor = textColor;
            }
        }
        else {
            activeIconColor = wantedActiveIconColor;
        }
        // The inactive color defaults to the active one and is replaced by the theme's secondary
        // text color when a toolbar theme exists.
        inactiveIconColor = activeIconColor;
        int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context themeResId = ThemeUtils.resolveTheme(this, toolbarThemeAttr);
            int textColor = ThemeUtils.getSecondaryTextColor(themeResId, activeIconColor);
            inactiveIconColor = textColor;
        }

        ImageView imageView = null;
        TextView textView = null;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive color here; updateShuffleIcon and
        // updateRepeatIcon later recolor them by mode.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

    }

    @Override
    protected void setContentView() {

        // Supplies the layout that the base class sets up; onCreate expects it to contain the
        // control stub, the recycler and the ad layout.
        setContentView(R.layout.audio_main);
    }

    //////////////////////////////////////////////////
    // Activity

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Setup order matters: the broadcast manager is ready before onStart registers receivers,
        // and the control stub is inflated before any button lookup, since the buttons live in the
        // inflated layout.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio24003_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) leaves the inflated root with the id from its own layout instead of
            // giving it a new one.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The prev and next buttons both go to onClick, which tells them apart by view id.
        ImageButton nextButton = (ImageButton)findViewById(R.id.prev);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.next);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is assumed to exist; fixed size lets it skip relayout when rows
        // change.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // A recreated activity gets back its dialog state, title, refresh-spinner flags and
        // expandability. A dialog that was showing, or a fetch that was pending, sets
        // gettingTrackInfo, which later forces a load with a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // "AutoPlayTrack" picks a track to start once the service binds, with -1 meaning none.
        Intent startedIntent = getIntent();
        if (startedIntent != null) {
            autoPlayTrackIndex = startedIntent.getIntExtra("AutoPlayTrack", -1);
            startedIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested through loadPlaylist, with
        // the result arriving as a broadcast; otherwise the list is built synchronously from
        // resources and shown at once.
        if (!Audio24003_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio24003_track_types,
                R.array.Audio24003_track_files);
            if (playlistExpandable) {
                // 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAge = 24*60*60*1000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                refreshActionNeeded = true;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio24003/playlist_234847_62321_24003";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                    R.array.Audio24003_track_files,
                    R.array.Audio24003_track_titles,
                    R.array.Audio24003_track_descriptions,
                    R.array.Audio24003_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already loading or expanding, as after a configuration change, so its
            // broadcast will deliver the playlist. A fresh start recomputes expandability, and a
            // running expansion gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio24003_track_types,
                    R.array.Audio24003_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio24003_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The current rotation is stored when a default display is available.
            displayRotation = display.getRotation();
        }

        // The first color pass uses theme colors; onToolbarSwatchReady runs it again with the
        // toolbar's title color.
        applyToolbarColors(-1);
    }

    /**
     * A swatch of -1 leaves the controls' background alone, but the icon and text colors are
     * always reapplied from titleColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {

        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play, pause and stop go to the service as start-service intents. Previous and next go to the
     * service only when it holds this list; otherwise they just move the activity list's current
     * index. Shuffle toggles between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over this list and the activity's current index, or index 0 when
                // there is no playlist, so a track chosen with prev or next while idle is the one
                // that starts.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                startService(intent);
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Without a service on this list, only the selection moves and the rows redraw;
                // nothing plays.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as shuffled, so the next press switches to
            // SEQUENTIAL.
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                ////// On to shuffle...
                shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                ////// Off to sequential...
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            switch (repeatMode) {
                case OFF:
                    ////// On to one track...
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    ////// On to all tracks...
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    ////// Off to off...
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Each entry uses the track position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Groups 6, 1, 2, 3 and 4 are track info, ringtone,
     * notification, alarm and share, and 1 to 3 double as permission request codes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            String title = track.title;
            contextMenu.setHeaderTitle(title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone radio; notification and alarm entries do not.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index and the group id selects the action. An id of -1, or an
     * unknown group, goes to the base class. Every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackInfoItem = track;
                        // Opens the progress dialog; onPrepareDialog then starts the info fetch
                        // for pendingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a sound takes two steps: write-settings access first, through the
                    // system screen, then storage permission, then startSetRingtone. The request
                    // code carries the sound type through both steps.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                            1, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsThenSet(
                            1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                            2, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsThenSet(
                            2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                            3, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsThenSet(
                            3, trackIndex);
                    }
                }
                break;
            case 4:

                if (shareMenuEnabled) {

                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(trackIndex);
                        if (selection != null) {
                            // Share text comes from the track's title, album, artist, year and,
                            // where allowed, its url, falling back to a color name only when the
                            // label is empty.
                            String text = buildTrackLabel(selection);
                            if (text.length() == 0) {
                                String accentColorName = ThemeColors.getDisplayName(this, accentColor);
                                text = getString(R.string.listening_to, accentColorName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track into the cache and then plays it. The play request for
            // AudioService goes inside a PendingIntent that the cache service fires when it is
            // ready. Live streams and tracks that cannot be cached are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps it from matching, and
                        // so reusing, an existing one with the same action and component.
                        int requestCode = IdGenerator.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.cyrevik.kissass_anbya2.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_ID", playlist.localBroadcast);
                        }
                        playIntent.putExtra(
                            "com.cyrevik.kissass_anbya2.extra.PLAYLIST_MANAGER_PREFIX", Audio24003_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TITLE", title);
                        }
                        // A second PendingIntent that reloads the saved playlist rides along in
                        // the play request.
                        Intent playlistIntent = Audio24003_PlaylistManager.createLoadIntent(this, "Audio24003_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(
                                this, IdGenerator.next(), playlistIntent, 0);

                        playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // If the cache service is bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts it with the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                    "com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", track.url);
                                cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        }
                        else {
                            Toast.makeText(
                                this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String event = getEventName();
                        String label = getActivityTitleForAnalytics();
                    }
                }
                break;
            // A plain download without autoplay, under the same cacheable and not-live checks.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.url);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                "com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", track.url);
                            cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
                break;
            // Pauses only when the service holds this list and the chosen track is its current
            // one; any other track is ignored.
            case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(playIntent);
                            }
                        }
                    }
                }
                break;
            // Stops under the same conditions as the pause case.
            case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(playIntent);
                            }
                        }
                    }
                }
                break;
            // Both groups start the chosen track, just as a tap on the row does.
            case 14:
            case 15: {
                    playTrack(trackIndex);
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
                break;
            // Rewinds a track. The current track on the service seeks to 0 and its stored cache
            // progress resets; any other track only has its stored progress reset, which needs the
            // cache service. The rows redraw only when something changed.
            case 18: {
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through the bound cache service or through a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.url);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                "com.cyrevik.kissass_anbya2.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", track.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    private String buildTrackLabel(AudioItem selection) {
        // Builds "title (album, artist, year)", leaving out empty parts. Example: title "Song",
        // album "A", artist "", year "1999" gives "Song (A, 1999)", and title "Song" with only a
        // year gives "Song (1999)". An empty title falls back to the url, and showUrl appends the
        // url after a space. The result is always wrapped in the listening_to string.
        String trackLabel = "";
        if (selection != null) {
            String trackTitle = selection.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackInfo = trackTitle;
                String artist = selection.artist;
                String album = selection.album;
                String year = selection.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                trackLabel = trackInfo;
                if (selection.showUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += selection.url;
                }
            }
            else {
                String source = selection.url;
                if (source != null && source.length() > 0) {
                    trackLabel = selection.url;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * The share item is pinned to the toolbar with its icon. The refresh item is kept only when a
     * refresh is needed, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument overload with the inflater and the already inflated
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu items that match the modes stored in preferences, each
     * time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int shuffleModeItemId = R.id.shuffle_mode_off;
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (shuffleMode != Playlist.PlaylistMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int onOffId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        onOffId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        onOffId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem onOffItem = subMenu.findItem(onOffId);
                if (onOffItem != null) {
                    onOffItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu choices. The shuffle and repeat submenu items change the mode with no toast, and the
     * base class still receives them because eventHandled is false. Repeat items do nothing
     * without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean eventHandled = true;
        Playlist.PlaylistMode shuffleMode;
        String shuffleResId = null;
        String repeatResId = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                eventHandled = false;
                shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(shuffleMode, shuffleResId);
                break;
            case R.id.shuffle_mode_off:
                eventHandled = false;
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, shuffleResId);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatResId);
                } else {
                    eventHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatResId);
                } else {
                    eventHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, repeatResId);
                } else {
                    eventHandled = false;
                }
                break;
            case R.id.share:
                eventHandled = true;
                String text = "";
                // Share text: a prepared service gives its now-playing text (unless it is the
                // placeholder) plus the url when allowed, even if it plays another list. Otherwise
                // the activity's current track is used, and an empty text falls back to a color
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null &&
                        trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.showUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String accentColorName = ThemeColors.getDisplayName(this, accentColor);
                    text = getString(R.string.listening_to, accentColorName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Saves the scroll position first, so the rebuilt list reopens at the same row, then
            // re-expands from the resource arrays.
            case R.id.refresh:
                eventHandled = true;
                savePlaybackState();
                expandPlaylist();
                String audioEventName = getEventName();
                String audioEventLabel = getActivityTitleForAnalytics();
                break;
            default:
                eventHandled = false;
        }
        return eventHandled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * When the activity comes back from the stopped state, an expandable playlist is refreshed by
     * the manager's last status: EXPANDED expands again and SAVED loads with a one-day max age.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio24003_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reads the player type, binds to the service unless a bind is done or pending, registers the
     * three receivers only when their fields are null, and refreshes the controls. onStop undoes
     * each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent uses the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it isn't running.
            Intent playIntent = new Intent("com.cyrevik.kissass_anbya2.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver((BroadcastReceiver) audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver((BroadcastReceiver) setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. The cache
     * task is cancelled. Since onServiceDisconnected does not run after a client's own unbind, the
     * bind flags are reset here.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (playlistExpandable) {
            if (!Audio24003_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Receivers are unregistered and set to null so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views set to null are looked up again on the next update.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The info fetch is cancelled and the service reference dropped before the base class is torn
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Codes 1 to 3 are the ones requestStoragePermissionThenSet passes, and the track index comes
     * from the stored pending field. A denial does nothing visible. The pending values are cleared
     * for every request code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Compares with DialogResult.empty() by reference. With metadata, the song title goes under
     * the track title after two line separators. The stream section lists status, current and
     * unique listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfoNow(AudioItem trackItem, DialogResult metadata) {

        // With no metadata, or the shared empty result, every field except the title and
        // description is blank, so updateTrackInfoViews hides those sections.
        if (metadata == null || metadata == DialogResult.empty()) {
            trackInfoTitle = trackItem.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
        }
        else {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = trackItem.title;
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += lineSep + lineSep + metadata.getSongTitle();
            }
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            // A non-zero online value picks the "online" label; 0 picks "offline".
            trackInfoShoutcast = getString(metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoDescription = trackItem.description;
    }

    void showTrackInfoLater(final AudioItem trackItem, final DialogResult metadata) {

        // Clearing the pending fetch first means that cancelling the progress dialog after this
        // point no longer cancels anything.
        clearTrackInfo();
        if (handler != null) {
            // The work is posted to the main-thread handler so that it runs on the UI thread,
            // which the dialog calls need. It removes the progress dialog, fills the fields,
            // resets the scroll, marks the dialog as showing and opens dialog 2, whose
            // onPrepareDialog fills the views.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    showTrackInfoNow(trackItem, metadata);
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(trackItem.url);
                }
            });
        }
    }

    /**
     * Ends the pending fetch, so cancelling the progress dialog no longer finds it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A fresh info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Brings each playlist track's cache entry in line with the files on disk and with what the
     * service is playing, in the background, then redraws the rows if anything changed. The
     * activity field must be set before execute, because doInBackground dereferences it.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio24003 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;
            // With no playlist or no bound cache service the task reports false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return new Boolean(false);
            }
            // With caching turned off, every cached flag is cleared and every DOWNLOADED entry
            // goes back to NONE, because both file checks fail.
            boolean keepCached = NetworkPrefs.isCacheEnabled();
            boolean autoDownload = NetworkPrefs.isDownloadAllowed();
            if (activity.audioService != null) {
                // The service's current item counts as now playing only when the service holds
                // this list; otherwise a placeholder item stands in its place.
                boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem nowPlaying = playlistIsPlaying ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String source = track.url;
                    boolean isCaching = track.isSameAs(nowPlaying);
                    if (activity.audioCacheService.hasEntry(source)) {
                        CacheItem cacheItem =
                            activity.audioCacheService.getItem(source);
                        // A cached entry keeps its flag only if caching is enabled and its file
                        // exists. A DOWNLOADED entry without the flag gets it when the file is
                        // there, and is reset to NONE when it is not.
                        if (cacheItem.cached) {
                            boolean fileIsMissing = !keepCached
                                || activity.audioCacheService == null
                                || cacheItem.fileName == null
                                || cacheItem.fileName.length() <= 0
                                || !(new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                            if (fileIsMissing) {
                                activity.audioCacheService.setFlag(source, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileIsPresent = keepCached
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                if (fileIsPresent) {
                                    activity.audioCacheService.setFlag(source, true);
                                }
                                else {
                                    activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries start downloading only when automatic downloads are
                        // allowed and the track can be cached and isn't live. An entry marked
                        // PLAYING or STREAMING that isn't the current track of this list is set to
                        // STOPPED.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (track.isCacheable() && !track.type.isLiveStream()) {
                                activity.audioCacheService.download(track.url);
                            }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!playlistIsPlaying || !isCaching)) {
                            activity.audioCacheService.setState(source, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // Only the track now playing from this list goes on to get a live state:
                    // STREAMING or PLAYING while playing, PAUSED while paused.
                    if (!playlistIsPlaying || !isCaching) {
                        continue;
                    }
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.audioCacheService.setState(source, CacheItem.CacheState.STREAMING);
                            changed = true;
                        }
                        else {
                            activity.audioCacheService.setState(source, CacheItem.CacheState.PLAYING);
                            changed = true;
                        }
                    }
                    else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setState(source, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
            else {
                // Without the player only the file checks run, and each entry that reaches the end
                // of the loop counts as changed.
                String source;
                CacheItem cacheItem;
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    source = track.url;
                    if (!activity.audioCacheService.hasEntry(source)) {
                        continue;
                    }
                    cacheItem =
                        activity.audioCacheService.getItem(source);
                    if (cacheItem.cached) {
                        boolean itemIsOk = keepCached
                            && activity.audioCacheService != null
                            && cacheItem.fileName != null
                            && cacheItem.fileName.length() > 0
                            && (new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                        if (itemIsOk) {
                            continue;
                        }
                        activity.audioCacheService.setFlag(source, false);
                    } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        }
                        boolean fileIsPresent = keepCached
                            && activity.audioCacheService != null
                            && cacheItem.fileName != null
                            && cacheItem.fileName.length() > 0
                            && (new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                        if (fileIsPresent) {
                            activity.audioCacheService.setFlag(source, true);
                        }
                        else {
                            activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
                        }
                    }
                    changed = true;
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the rows only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a non-configuration instance is being handed over; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored value is saved. The pending item is stored only when a fetch is under way.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {

        super.onSaveInstanceState(savedState);
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewContent = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewContent != null) {
                trackInfoScrollY = scrollViewContent.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Setting a sound needs mounted external storage, a playlist, a valid index and a track
        // that is not a live stream, and the ringtone type also needs phone service. Each failure
        // shows a toast naming the sound type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the track, the playlist's folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {

        // Stored so onActivityResult can go on to the storage step with the same type and track.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system screen that grants this package write-settings
                                // access; its result comes back to onActivityResult under request
                                // code 50.
                                intent.setData(Uri.parse("package:com.cyrevik.kissass_anbya2"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, access is checked again. If it was granted and a
        // request is pending, the flow goes on to the storage permission; otherwise the pending
        // request is dropped. The base class sees every result.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio24003_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The check uses the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, only while it is marked as showing and its view
     * exists. Each section's heading, divider and text show only when its field is non-empty, and
     * an empty title gets a placeholder.
     */
    void updateTrackInfoViews() {

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown,
                        // posted so that it runs after the text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * onPrepareDialog runs on every showDialog call, so each showDialog(3) starts a new fetch.
     * Dialog 2 only gets its views filled.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) { // TRACK INFO
            updateTrackInfoViews();
        }
        else if (dialogId == 3) { // GET TRACK INFO
            final AudioItem trackInfo = pendingTrackInfoItem;
            if (trackInfo != null) {
                // Live streams get stream metadata through MetadataTask, unless the url matches
                // the last failed one, which shows an empty result at once.
                if (trackInfo.type.isLiveStream()) {
                    if (isNotLastBad(trackInfo.url)) {
                        pendingTrackInfoItem = trackInfo;
                        MetadataTask metadataTask = new MetadataTask(new MetadataResultListener(this, trackInfo));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackInfo.url});
                    }
                    else {
                        showTrackInfoLater(trackInfo, DialogResult.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = trackInfo;
                    TrackInfoListener infoCallback = new TrackInfoLoadListener(this, trackInfo);
                    // A bundled asset is opened by path under the playlist folder, for example
                    // folder "audio" and url "a.mp3" give "audio/a.mp3". With no folder, the url
                    // itself is the path.
                    if (trackInfo.isAsset()) {
                        AssetInfoTask textTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = textTask;
                        try {
                            String address = trackInfo.url;
                            String directory = playlist.folder;
                            String path = directory != null && !"".equals(directory)
                                    ? directory + "/" + address
                                    : address;
                            textTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new BasicTrackInfoRunnable(this, trackInfo));
                            }
                        }
                    }
                    else {
                        // Any other track has its info read from its url by StreamInfoTask.
                        StreamInfoTask textTask = new StreamInfoTask(infoCallback);
                        trackInfoTask = textTask;
                        textTask.execute(new String[]{trackInfo.url});
                    }
                }
            }
            else {
                // Nothing is pending, as after recreation with no fetch running, so the progress
                // dialog is removed and the failure is reported.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * A dialog is created once per id and reused until removeDialog, which is why the code removes
     * dialog 3 before showing results. Dialog 2 inflates a new trackInfoView each time it is
     * created.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // OK and cancel both clear the showing flag, so a later
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops a running fetch and removes the dialog; once the
                            // result has arrived, the task is null and cancelling does nothing
                            // more.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

/**
 * Receives the result of an asset or url info fetch: it removes the progress dialog, fills the
 * fields from the result (or blanks them for null) and opens dialog 2.
 */
final class TrackInfoLoadListener 
	implements TrackInfoListener 
{
	final Audio24003 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio24003 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo tInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (tInfo != null) {
			activity.trackInfoArtist = tInfo.artist;
			activity.trackInfoAlbum = tInfo.album;
			activity.trackInfoYear = tInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// updateTrackInfoViews runs before the showing flag is set, so it has an effect here only
		// when a dialog was already marked as showing; onPrepareDialog fills the views again when
		// dialog 2 opens.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
	
}

/**
 * Posted when dialog 3 is prepared with no track pending: it removes the progress dialog and shows
 * a long toast saying the track info could not be loaded.
 */
final class TrackInfoErrorRunnable 
	implements Runnable 
{
	final Audio24003 activity;
	
	TrackInfoErrorRunnable(Audio24003 activity) {
		this.activity = activity;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
}
