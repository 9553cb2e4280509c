/*
 * Runs a screen that lists the tracks of one playlist, plays them through a bound AudioService,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, view its
 * details or manage its cached copy. onCreate either builds the playlist from resource arrays or
 * asks Audio23999_PlaylistManager to load or expand it, and that service answers with local
 * broadcasts that replace the playlist field. onStart binds to the audio service and registers
 * three local broadcast receivers, and onStop saves, unbinds and unregisters them, so the two
 * methods must stay paired. Once connected, the activity and the service may hold the same
 * Playlist object, and most UI updates are gated on isPlayingCurrentPlaylist so that events for
 * another playlist leave the screen untouched. Track details use managed dialogs: dialog 3 shows
 * progress while a task fetches data, and dialog 2 shows the fields that showTrackInfo or the info
 * helpers fill.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the player buttons and as the TrackListAdapter callback for row
 * taps and long-press menus, so the adapter reports back to the methods below.
 */
public class Audio23999 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener,
                                                           TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    
	/**
	 * Static, so it is shared by every instance; only isParentReachable consults it.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();
	
	/**
	 * Holds -1 until onCreate fills it from ThemeColors.getAccentColor; the value is later passed
	 * to ThemeColors.getDisplayName to name the app when a shared message has no track text of its
	 * own.
	 */
	int appLabelRes = -1;
	/**
	 * Background colour received in onToolbarSwatchReady and painted behind the music controls.
	 */
	private int toolbarColor;
	
	/**
	 * Obtained in onCreate; every receiver of this screen registers and unregisters through it, so
	 * these broadcasts stay inside the app process and arrive on the main thread.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and nulls the field, so a start and stop cycle never registers the same
	 * receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; many paths run before
     * the connection exists, so each use is guarded by a null check.
     */
    private AudioService audioService = null;
    /**
     * Filled only by cacheServiceConnection; when it is null, the context-menu cache actions fall
     * back to sending intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService = null;
    private CacheHandle pendingCacheConnection;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop; its loops also check isCancelled, so a cancel ends the scan
     * early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated layout of the track info dialog (id 2); updateTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved and restored with the instance state and applied
     * after the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track info fields shown by dialog 2; they are written by showTrackInfo or the track-info
     * helpers and survive recreation through the saved instance state, and a null or empty value
     * hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; saved as
     * GettingTrackInfo so a recreated activity restarts the fetch when the dialog is prepared
     * again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    LoadTask metadataTask;
    /**
     * URL whose status page last gave unusable text; isNewMetadataUrl refuses to fetch it again.
     * Volatile, so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing; the receivers
     * and refreshPlaybackUi compare it with the no_track string.
     */
    private String statusText;
    /**
     * Ringtone request waiting on a permission dialog or on the system settings screen: the type
     * (1 ringtone, 2 notification, 3 alarm) and the playlist index. Both are -1 when nothing is
     * pending, and each exit from the permission flow resets them.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast object.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyColorTheme replaces both starting values.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * serviceBinding marks a bindService call whose callback has not yet arrived; together with
     * serviceBound it keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the track resources can be expanded by the playlist manager; such playlists are
     * loaded, saved and refreshed through that service instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service exist (the service
     * connection or refreshList) plays track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Gate the entries of the track context menu and the share action of the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item of the options menu; null before the menu is created or when the menu has no
	 * refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner when it finds this flag set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; saved so the dialog content
     * survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list; after the service connects it may be the very object the service
     * plays, so changes made to it reach the service too.
     */
    private Playlist playlist;

    // Screen components
    private SeekBar seekBar;
    /**
     * Views looked up lazily by the setters; onStop nulls titleView and seekBar so they are found
     * again in the next layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility used on the next blink tick; flipped after each tick.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * run where views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, -1 for none; played once when both playlist and
     * service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Broadcast receiver to respond to notifications from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so views are updated directly
            // here.
            String action = intent.getAction();
            // Ignore events from a different playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed - update UI
                String stateString = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.STATE");
                int playerType = intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact PlayerState name; a missing or unknown extra throws and
                // the update is abandoned.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                // While preparing, the pending title and a Pause button appear before sound
                // starts, and the time resets to 0:00.
                case Preparing:
                    // Show the title of the track being prepared
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // Change the Play button to a Pause button
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        // Reset seek bar to start of track
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // Reset seek bar to start of track
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();

                    // Clear the title unless it is the "no track" message
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;

                // refreshPlaybackUi sets the duration as the seek bar maximum and starts the
                // once-a-second position poll.
                case Playing:
                    refreshPlaybackUi();
                    // Change the Play button to a Pause button
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                case Paused:
                    // Change the pause button to a play button
                    updatePlayPauseButtons(false);
                    // Blink the time if paused
                    if (blinkController != null) {
                        // The blink runnable flips the current time between visible and invisible
                        // on each tick.
                        blinkController.start();
                    }
                    break;
                default:
                    break;
                }
                // Force an update of the UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows redraw so the list shows the new play state of the current track.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current position
                if (seekBar != null) {
                    // The position arrives in the same units as getDuration, which
                    // refreshPlaybackUi uses as the seek bar maximum.
                    int position = intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track message; a stopped player blanks
                // any other new title, e.g. with the player stopped and Song A shown, a new text
                // Song B is shown as empty.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // If the player is stopped, this will change a track title to the empty string, but not when
                    // the title is "No track".
                    newText = "";
                }
                setTitleText(newText);
            } else if ("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyrevik.kissass_anbya2.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results; a loaded or expanded playlist replaces the playlist
     * field and is handed to the service when the service has none or already plays the same
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing becomes true only with a service whose playlist is absent or the same as
                // the current one, so audioService is non-null wherever playing is used below.
                boolean playing = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        playing = true;
                    }
                }
                // The stored shuffle and repeat choices override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaylistMode shuffleMode = getShuffleModeSetting();
                // The manager hands its result over through a static shared slot rather than in
                // the broadcast intent.
                Playlist sharedPlaylist = Audio23999_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // syncPlaylist runs before the list is rebuilt, so the new playlist already
                    // points at the track the service is playing.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // Saved again so the file holds the modes just applied.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the controls for the new playlist and restarts the blink when the
                    // service is paused on it.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            // Blink the time if paused
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but without a save; expandPlaylist asks the manager to
                // save after expanding, and this handler does not save again.
                boolean playing = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        playing = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaylistMode shuffleMode = getShuffleModeSetting();
                Playlist expandedPlaylist = Audio23999_PlaylistManager.getSharedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs a PlaylistStatus name; only an expansion failure needs UI work
                // here, which is stopping the spinner.
                String statusString = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                    break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // The service used to play audio and broadcast status
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; audioService is null-checked below in
            // case that reference yields null.
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            // With the service known, the controls can show its real state instead of the no-track
            // defaults.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    // Blink the time if paused
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // Hands over playlists: a service with no tracks takes this list without
            // auto-starting; a service already playing the same playlist keeps its own object,
            // which this activity and the adapter adopt so both share the current index and state.
            // A service on another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Auto-play starts only when it would not interrupt: a stopped player, or one
                // paused on a different playlist. E.g. paused on this playlist with autoPlayTrack
                // 2, nothing plays, yet the request is still cleared so it runs at most once.
                if (autoPlayTrack >= 0) {
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the stored settings, which may differ from the modes of the
            // service's playlist.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is told which cache files to preload and use; cacheBound
     * tracks whether it is connected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            audioCacheService.preloadFile("audio_cache.dat");
            audioCacheService.setCurrent("Audio23999_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheConnection = null;
        }
    };

    /**
     * Maps a RingtoneManager type to its display name for the error toasts of setAsSound; any
     * other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resID;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
            break;

            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
            break;

            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resID);
    }

    /**
     * Each tick flips the current time view; nothing happens until that view has been found.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service about once a second while it plays, and a position of -1 shows 0:00. When
     * playback stops the runnable no longer reposts itself, so polling ends on its own until
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the lower-case event name audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Create a message that is suitable as the text of an email or other text-based message. The message includes
     * the track title, the artist name, the album title, the year and the URL when the item has one.
     *
     * @param item an AudioItem describing the track
     * @return the message
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor URL, still yields the
        // listening_to message wrapped around an empty string.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only present parts go in the brackets, comma separated: title Song, artist Ann,
                // no album and year 1999 give Song (Ann, 1999); with none of the three the title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // showUrl decides whether the URL follows the title, separated by one space.
                if (item.showUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlayingText = title;
            } else {
                // Without a title the URL alone is used, if there is one.
                String url =item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText += item.url;
                }
            }
        }
        return  getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Records the request, then explains why the system write-settings screen is needed. OK opens
     * that screen for this package with request code 50, and onActivityResult resumes the request;
     * Cancel, dismissal or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRequestType = type;
        pendingRequestTrack = track;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Positive button clicked
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the screen for this app only.
                    intent.setData(Uri.parse("package:com.cyrevik.kissass_anbya2"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // Negative button clicked
                default:
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showConfirmDialog(title, listener, cancelListener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the permission is checked again rather than
        // relying on resultCode; if it is granted and a request is pending, the flow continues
        // with the storage permission, otherwise the request is dropped.
        switch (requestCode) {
        case 50:
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
            break;
        }
        // Every request code, 50 included, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Ask for permission to write external storage, then set the track as a sound.
	 *
	 * @param type 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound; also the permission request code
	 * @param track the index of the track in the playlist
	 */
	private void requestRingtonePermission(int type, int track) {
        // Stored first because a permission result can arrive later in onRequestPermissionsResult,
        // which reads the track from these fields.
        pendingRequestType = type;
        pendingRequestTrack = track;

        boolean hasPermission;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        } else {
            hasPermission = true;
        }

        // Without storage permission the request code is the type itself (1 to 3), which
        // onRequestPermissionsResult maps back to the sound type.
        if (!hasPermission) {
            // Explain why the permission is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Positive button clicked - request the permission. If granted later, this will
                            // be handled in the onRequestPermissionsResult() callback.
                            ActivityCompat.requestPermissions(Audio23999.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Negative button clicked
                        default:
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(title, listener, cancelListener);
            } else {
                // Ask for the permission now
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has been granted. Continue as appropriate.
            switch (type) {
            // Permission already held: the sound is set at once, and the pending request is
            // cleared after the switch.
            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestRingtonePermission; an empty grant
        // array, as on a cancelled request, counts as a refusal and nothing is set.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
            }
        }
        break;
        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        break;
        case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
            }
        }
        break;
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }
        // Cleared for every request code, so a later result cannot act on a stale track.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * playlistAge milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long playlistAge) {
        Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.action.LOAD", null, this,
                Audio23999_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio23999_playlist.json");
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAge);
        startService(intent);
    }

    /**
     * Puts the playlist into the manager's static slot before starting the save; the file name is
     * the same one used for loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.action.SAVE", null, this,
                Audio23999_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio23999_playlist.json");
        Audio23999_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources and save it afterwards
     */
    private void expandPlaylist() {
        // Uses the application context, so the request is not tied to this activity instance.
        Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio23999_PlaylistManager.class);
        // The builder carries the name, id and current modes, and the manager receives the
        // resource arrays below to fill in the tracks.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio23999/playlist_234847_62321_23999";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.id = getClass().getName();
        Playlist sharedPlaylist = builder.build();
        Audio23999_PlaylistManager.setSharedPlaylist(sharedPlaylist);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio23999_track_files);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio23999_track_titles);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio23999_track_descriptions);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio23999_track_types);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio23999_playlist.json");
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner, or remembers to show it once the menu exists.
        updateRefreshMenu();
    }

    /**
     * If the menu is not created yet, the request is remembered in startProgressWhenReady;
     * otherwise the refresh item's action view is expanded to show progress.
     */
    private void updateRefreshMenu() {
        startProgressWhenReady = (refreshMenuItem == null);
        if (!startProgressWhenReady) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also clears any remembered request, so a later menu creation does not start a spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Needs recyclerView; the first call creates the adapter and later calls only swap its
     * playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // Set up the list
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio23999));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own store, where savePlaylistState writes
            // listIndex; 0 is used when nothing was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                // Scroll to the right position
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            // Same auto-play rule as in onServiceConnected, so whichever of the two runs once both
            // playlist and service exist performs it. A pending play of track 0 also waits for a
            // stopped player or one paused on another playlist, and the request is cleared either
            // way.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean playlistsMatch = playlist.isSameAs(audioPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean playlistsMatch = playlist.isSameAs(audioPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Set the shuffle mode. If there is a current play list, set that one too. If there is an audio service, set
     * its playlist mode.
     *
     * @param mode the PlaylistMode
     * @param modeString a string describing the mode, suitable for displaying to the user
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String modeString) {
        // Choosing shuffle reshuffles the local order right away.
        if (playlist != null) {
            playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.playlistMode = mode;
			// Shuffle the service's playlist unless it is the same as this one
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					// When the service's playlist shares its order with this one, the shuffle
					// above already covers it, so it is not shuffled a second time.
					if (!audioPlaylist.sharesOrderWith(playlist)) {
						audioPlaylist.shuffle();
					}
				} else {
					audioPlaylist.shuffle();
				}
			}
        }
        updateShuffleIndicator(mode);
        // The mode is stored by name in the custom settings file with commit, which writes before
        // returning; getShuffleModeSetting reads it back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null and change the mode silently; button taps pass text for a toast.
        if (modeString != null && modeString.length() > 0) {
            showToast(modeString);
        }
    }

	/**
	 * Shuffle keeps the icon and uses the active tint; sequential and any other mode set the plain
	 * icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Update the indicator of the current repeat mode
	 *
	 * @param mode the repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Off uses the plain repeat icon with the inactive tint, all tracks the same icon with the
		// active tint, and one track the repeat-one icon with the active tint.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getColor(
						this, R.attr.colorPrimary));
				indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

    /**
     * Applies the mode to the service, the local playlist, the indicator and the settings file in
     * that order; a toast appears only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * Null or empty text shows nothing; the toast is created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The stored name defaults to OFF, and an unknown stored name makes valueOf throw. The
     * playlist, service and OFF fallbacks apply only when no settings store is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as the repeat mode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleModeSetting() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Return the SharedPreferences where any custom settings are stored.
     *
     * @return the SharedPreferences
     */
    private SharedPreferences getPrefs() {
        // A named store separate from the activity's getPreferences store, which holds the list
        // position and player state.
        return getSharedPreferences("com.cyrevik.kissass_anbya2.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Save the list position and the playlist state.
     */
    private void savePlaylistState() {
        // Uses the first fully visible row; with none, for instance in an empty list, 0 is saved.
        // Nothing at all is saved before the layout manager exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                // Fall back to the top of the list
                index = 0;
            }
            // Save the state of the playlist
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is saved by enum name, next to the current track index.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Set the text view that shows the total number of seconds in the current item in the form MM:SS.
     *
     * @param text the text to display
     */
    private void setTotalTimeText(String text) {
        // Looked up on first use and cached; nothing happens if the layout lacks the view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Set the text view that shows the playback time so far in the current item in the form MM:SS.
     * @param text the text to display
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set the text view that shows the name of the current item
     *
     * @param name the name of the current item
     */
    private void setTitleText(String name) {
        // Stored before the view check, so statusText stays right even when the title view cannot
        // be found.
        statusText = name;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(name);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service exists, this screen has a playlist, and the service plays that
        // same playlist; false while the service is unbound.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Update the Play and Pause buttons in the UI. Buttons are enabled or disabled as appropriate, depending on whether
     * the player state is stopped, playing, or paused.
     *
     * @param playing true if playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A service playing another playlist still shows Play here: playing true with a foreign
        // playlist gives isPlaying false.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        // Make the Play button invisible and the Pause button visible when playing
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stop blinking the current time and leave it visible.
     */
    private void stopBlink() {
        // Without the time view nothing is stopped, since the blink only changes that view.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears it; without a seek bar nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Not connected, or playing another playlist: everything resets to the no-track state,
            // and the bar is disabled so it cannot seek another playlist's track.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // When the service has not been connected to or is not playing tracks from the same playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            // Duration and position are only read once the service reports a prepared track;
            // otherwise the bar just stays at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
				// The service title is used only when the title view is not cached, no text is
				// stored, or the no-track message is up, so an error text already shown stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getNowPlayingText());
				}
                int currentMillis = audioService.getPosition();
                String currentTime;

                // -1 means the position is unknown, shown as 0:00.
                if (currentMillis != -1) {
                    seekBar.setProgress(currentMillis);
                    currentTime = TimeFormatter.format(currentMillis);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                int totalMillis = audioService.getDuration();
                String total;
                if (totalMillis != -1) {
                    total = TimeFormatter.format(totalMillis);
                } else {
                    total = "0:00";
                }
                setTotalTimeText(total);

                // The once-a-second poll starts only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Each refresh installs a new listener, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only within this screen's playlist; the
                    // time text follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The final button state follows the service, gated again by isPlayingCurrentPlaylist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the playlist cursor, then starts playback through a service intent carrying the index.
     * Nothing is played while the service is null or the adapter has no item at that position.
     */
    private void playTrackAt(int position) {
        // Set the start position in the list and play the track that was chosen
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
        if (item != null && audioService != null) {
            // The service gets this playlist first, so the index in the intent refers to it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Class<?> serviceClass = audioService.getClass();
            String intentAction = audioService.getPlayAction();
            Intent i = new Intent(intentAction, null, Audio23999.this, serviceClass);
            i.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", position);
            startService(i);
            // Cleared so the next setTitleText looks the title view up again.
            titleView = null;
            // startService before bindService keeps the service running after this screen unbinds.
            // If it is not bound yet, the connection callback refreshes the controls; otherwise
            // they are refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track it is playing; nothing
     * happens without a service or a new playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist differs from the current one but is the same
                // playlist as the new one, the playing track is found in the new list: by the
                // service's own index if that item is the one playing, otherwise by item and then
                // by URL. E.g. a track that moved from index 4 to 2 is found at 2.
                if (!audioPlaylist.equalsPlaylist(playlist)) {
                    // A service on a different playlist keeps it, and the new list is not handed
                    // over.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newTrackIndex = audioPlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        newTrackIndex = -1;
                        if (currentItem != null) {
                            newTrackIndex = newPlaylist.indexOf(currentItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                    }
                    // An index of -1 leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new playlist takes the service's player state so its rows draw correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Static and reading through the given activity so CacheSyncTask can call it from its
     * background thread; false without a cache service or with a null or empty path.
     */
    static boolean isCacheFileExisting(Audio23999 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio. Each failure shows a long toast; on success SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int track, int type) {
        // Is external storage available?
        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio23999.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can only be set on a device with a phone radio
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio23999.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio23999.this, SetRingtoneService.class);
                    intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio23999.this,  R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio23999.this,  R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio23999.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set both the set and clear colors using the given color. If the given color is -1, get the default tint.
     *
     * @param color an RGB color packed into an integer
     */
    private void applyColorTheme(int color) {
        // -1 takes the primary colour of the toolbar theme; if that theme attribute is missing,
        // the active tint keeps its current value.
        if (color == -1) {
            int themeID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                this.activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeID));
            }
        } else {
            this.activeTint = color;
        }
        // The inactive tint starts as a copy and becomes the theme's secondary text colour,
        // derived from the active tint, when the theme is found.
        this.inactiveTint = this.activeTint;
        int themeID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeID), this.activeTint);
        }
        // Theme with the given color
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator set their real tint afterwards.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeTint);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the row position, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. The ringtone entry also needs a phone radio, and an invalid position gives an
        // empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
            setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio23999_activity_title);
        // The controls layout is inflated into the stub; NO_ID keeps the ids from the inflated
        // layout, so play, pause and the others can be found by id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so adapter changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appLabelRes starts at -1, which means not set yet.
        if (appLabelRes == -1) {
            appLabelRes = ThemeColors.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; the keys must match there.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, which also counts as
            // restoring track info.
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // No new load or expansion is requested while the manager reports one in progress.
        if (!Audio23999_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio23999_track_types,
                    R.array.Audio23999_track_files);
            // Expandable tracks are loaded through the manager, and a PLAYLIST_NOT_LOADED answer
            // then triggers an expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Otherwise the playlist is built directly from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio23999/playlist_234847_62321_23999";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio23999_track_files,
                        R.array.Audio23999_track_titles,
                        R.array.Audio23999_track_descriptions,
                        R.array.Audio23999_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleModeSetting();
                resourceBuilder.repeatMode = getRepeatModeSetting();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A recreated activity already restored playlistExpandable from its saved state, so it
            // is computed only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio23999_track_types, R.array.Audio23999_track_files);
            }
            if (Audio23999_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks for the theme's default colours; onToolbarSwatchReady may apply another colour
        // later.
        applyColorTheme(-1);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and plays its current index, or 0 without a
            // playlist; nothing happens before the service connects.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and Next go to the service only when it plays this playlist; otherwise only
                // the local cursor moves and the rows redraw, with no sound.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the stored setting, with a toast.
                if (getShuffleModeSetting() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through off, one track and all tracks
                switch (getRepeatModeSetting()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio23999_PlaylistManager.isSavingOrExpanding(this)) {
            // Save an expandable playlist unless the playlist manager is already saving or expanding it
            savePlaylist();
        }
        // The sync task is cancelled so it does not update the views of a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds and resets both flags so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false; // in case binding is incomplete
        }
        // Receivers are removed so no broadcast updates views while stopped; nulling the fields
        // lets onStart register new ones.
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
        // Cached views are dropped and looked up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and its item dropped, so no result is shown after destruction;
        // the service reference is released last.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are saved each time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reconsidered: an EXPANDED status expands again, and a
        // SAVED status reloads a saved file up to a day old (86400000 ms).
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio23999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the callback
            // does not bind again.
            serviceBinding = true;
            Intent i = new Intent("com.cyrevik.kissass_anbya2.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Create a broadcast receiver to get updates from the audio service
		IntentFilter filter;
        // Each filter lists the actions that the matching receiver's onReceive compares against;
        // an action left out here would never be delivered.
        if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED");
			filter.addAction("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyrevik.kissass_anbya2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the no-track state until the connection arrives and refreshes the controls again.
        refreshPlaybackUi();
    }

	/**
	 * Note that the activity is being recreated for a configuration change.
	 *
	 * @return the object retained by the superclass
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from the dialog and written only while the dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour was found; the foreground colour still goes to
        // applyColorTheme, where -1 selects the theme default.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is forced onto the toolbar with its icon; otherwise it
        // is removed.
        if (showShareMenu) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    	        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	        if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
    	        }
    		}
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is needed, and a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
            }
            handled = true;
            break;

        // Refresh saves the list position, then rebuilds the playlist from the resources through
        // the manager.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.share:
            {
			String nowPlayingText = "";
            AudioItem currentItem = null;
            // With a prepared service the text comes from its now-playing title, skipping the
            // no-track message, plus the URL when showUrl allows; otherwise from the playlist's
            // current item. Empty text falls back to the app's display name.
            boolean servicePrepared = audioService != null && audioService.isPrepared();
            if (servicePrepared) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText += getString(R.string.listening_to, title);
                }
				currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showUrl()) {
                    if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                        ThemeColors.getDisplayName(this, appLabelRes));
            }

            Intent postIntent = new Intent(Intent.ACTION_SEND);
            postIntent.setType("text/plain");
            postIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			handled = true;
            startActivity(postIntent);
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(Audio23999.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
            break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

        default:
            break;
        }

        // Items not handled here go to the superclass; true is returned when either side handled
        // the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find the radio button for the current playlist mode and check it
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				// The radio item for the stored setting is checked; any repeat mode other than the
				// two named falls to off.
				Playlist.PlaylistMode mode = getShuffleModeSetting();
				modeItem = modeMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
        // Find the item for the current repeat mode and check it
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode mode = getRepeatModeSetting();
				int id;
				switch (mode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;

				}
				modeItem = modeMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateItemContextMenu; -1 goes to the
        // superclass.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int position = menuItemIndex;
        Intent intent;
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one flow: without write-settings permission
            // the user is sent to the settings screen first, and the storage permission follows in
            // requestRingtonePermission.
            case 1:
                if (showRingtoneOption) {
                    // Set as ringtone
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    // Set as notification sound
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    // Set as alarm sound
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
				// Shares the text built for that row's track, or shows a toast when the playlist
				// or item is missing.
				if (showShareOption) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										ThemeColors.getDisplayName(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
                break;

            // Track info shows the progress dialog, whose onPrepareDialog starts the fetch for
            // pendingItem.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download the track and play it when it is cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    // Only cacheable items that are not live streams are downloaded.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct, since the system
                        // reuses a PendingIntent whose request code and intent match an existing
                        // one.
                        int requestID = IdGenerator.next();
                        Playlist sharedPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // The play intent that runs after the download carries the index, playlist
                        // id, manager prefix, title and a load intent for the playlist file.
                        intent = new Intent("com.cyrevik.kissass_anbya2.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", menuItemIndex);
                        intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                        if (sharedPlaylist != null) {
                            intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_ID", sharedPlaylist.localBroadcast);
                        }
                        intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio23999_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.cyrevik.kissass_anbya2.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio23999_PlaylistManager.createLoadIntent(this,
                                "Audio23999_playlist.json");
                        intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestID, intent, 0);
                        if (autoplayIntent != null) {
                            // A connected cache service is called directly; otherwise the download
                            // is requested by intent with the same autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Downloads without autoplay, with the same choice between a direct call
                        // and an intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            final Intent cacheIntent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Retry
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
				// Fall through
            case 15:
                // Play the track
				playTrackAt(menuItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					boolean sameTrack = playlist.isCurrentIndex(menuItemIndex);

					if (sameTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					boolean sameTrack = playlist.isCurrentIndex(menuItemIndex);

					if (sameTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
                }
                break;

            case 18:
                // Go back to the start of the track
                if (audioService != null && playlist != null) {
                    // The current track is rewound in the player; in either case the cache's saved
                    // progress for the URL goes back to 0 when the cache service is connected. The
                    // rows redraw only if something changed.
                    boolean updated = false;
					boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
					sameTrack = sameTrack && playlist.isCurrentIndex(menuItemIndex);

                    if (sameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
                        updated = true;
                    }
                    if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    }
                }
                break;

            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                        } else {
                            final Intent cacheIntent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return  getString(R.string.Audio23999_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private boolean hasPhoneRadio() {
        // Starts true, so a missing TelephonyManager or a phone type other than the three listed
        // counts as having a radio; only PHONE_TYPE_NONE gives false.
        boolean hasRadio = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            int phoneType = phoneManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasRadio = false;
                break;

                case TelephonyManager.PHONE_TYPE_GSM:
                    hasRadio = true;
                break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    hasRadio = true;
                break;
            }
        }
        return hasRadio;
    }

    private boolean isNewMetadataUrl(String url) {
        // False for null and for the URL whose status page last gave unusable text.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog d;

        // Managed dialogs: each id is built here once, and onPrepareDialog refreshes it every time
        // it is shown.
        switch (id) {
        case 2:
            // The view is kept so updateTrackInfoViews and onSaveInstanceState can reach it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears showingTrackInfo, so it is not
                        // reopened after recreation.
                        showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
					}
				}).create();
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling drops the fetch and removes the dialog, so the next showDialog(3) builds
            // a new one and starts a new fetch.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return pd;
        default:
            d = super.onCreateDialog(id);
        }
        return d;
    }

    void updateTrackInfoViews() {
        // Filled each time the dialog is shown, from the trackInfo fields set by showTrackInfo and
        // the track-info helpers, or restored in onCreate.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = trackInfoTitle;
                // A missing title is replaced by the track_has_no_title string; each section below
                // is hidden whole, heading and line included, when its text is empty.
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
			// Hide information about the artist if there is none
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            String artistName = trackInfoArtist;
            if (artistName != null && artistName.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artistName);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
			// Hide information about the album if there is none
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            String album = trackInfoAlbum;
            if (album != null && album.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(album);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
			// Hide information about the year if there is none
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            String year = trackInfoYear;
            if (year != null && year.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(year);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
			// Hide information about the stream if there is none
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            String shoutcastString = trackInfoShoutcast;
            if (shoutcastString != null && shoutcastString.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(shoutcastString);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
			// Hide information about the description if there is none
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            String description = trackInfoDescription;
            if (description != null && description.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(description);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        // Scrolling is posted so it runs after layout, when the new description
                        // text has been measured.
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams fetch the status page of their URL; a URL that last gave unusable
                // text skips the network and goes straight to the result display.
                if (item.type.isLiveStream()) {
                    if (isNewMetadataUrl(item.url)) {
                        pendingItem = item;
                        // The helper shows the result and keeps a url whose status page was unusable.
                        MetadataTask task = new MetadataTask(new TrackInfoCallback(this, item));
                        metadataTask = task;
                        task.execute(item.url);
                    } else {
                        // The last text we got from this site was invalid; treat this as a failure
                        handler.post(new ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    pendingItem = item;
                    // The helper shows the file's tags, or the title and description when none
                    // could be read.
                    TrackInfoListener infoListener = new TrackInfoLoadListener(this, item);
                    // Assets are read through a file descriptor, prefixed with the playlist
                    // folder: folder audio and URL a.mp3 open audio/a.mp3, and an empty folder
                    // adds no prefix.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        metadataTask = task;
                        try {
                            String assetPath = item.url;
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException ex) {
                            // An asset that cannot be opened closes the progress dialog and shows
                            // the error toast.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        // Other items are read from their URL in the background.
                        StreamInfoTask task = new StreamInfoTask(infoListener);
                        metadataTask = task;
                        task.execute(item.url);
                    }
                }
            } else if (handler != null) {
                // There is no item to get information about
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
	}

    /**
     * Ends the fetch: the running task and its item are dropped.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Resets the track info dialog, so it opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final DialogResult result) {
        // The fetch is over, so its task and item are dropped before the display runs.
        clearTrackInfo();
        // The callback may come from a non-UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog rather than dismissing it means it is rebuilt
                    // for the next fetch.
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    String onlineStatus;
                    // A real result puts the song title under the track title after a blank line,
                    // and builds status lines: online or offline, current and unique listeners,
                    // peak, maximum and bitrate. E.g. item title Radio and song X give Radio, an
                    // empty line, then X.
                    if (result != null && result != DialogResult.empty()) {
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        onlineStatus = getString(
                                result.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSeparator;
                        onlineStatus += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + lineSeparator;
                        onlineStatus += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + lineSeparator;
                        onlineStatus += getString(R.string.metadata_max_listeners,
                                result.maxListeners) + lineSeparator;
                        onlineStatus += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        onlineStatus = "";
                    }
                    trackInfoShoutcast = onlineStatus;
                    // Artist, album and year are blanked so their sections hide; the description
                    // is the item's own.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    // Recreate the dialog so it displays the new information
                    showDialog(2);
                    isNewMetadataUrl(item.url);
                }
            });
        }
    }

    // Cause tracks to be synchronized with the cache service and the cache files that have been downloaded
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it without a null check.
         */
        Audio23999 activity;

        @Override
        protected Boolean doInBackground(Void... none) {
            boolean modified = false;
            // Needs a playlist and a connected cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = NetworkPrefs.isCacheEnabled();
                boolean downloadAllowed = NetworkPrefs.isDownloadAllowed();
                AudioItem currentItem;
                boolean thisPlaylist;

                if (activity.audioService != null) {
                    // For another playlist the current item is AudioItem.empty(), and the later
                    // play-state updates are skipped anyway because thisPlaylist is false.
                    thisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (thisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean currentTrack = item.isSameAs(currentItem);

                            // Only URLs the cache already knows are reconciled: cached entries
                            // whose file is gone or whose caching is off lose their flag, and
                            // downloaded entries gain the flag or fall back to NONE depending on
                            // the file.
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached entry stops being tracked when its file is gone or
                                // caching is turned off.
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = cacheAllowed && isCacheFileExisting(activity, cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        // The cached file no longer exists or may not be used; stop tracking it.
                                        activity.audioCacheService.setFlag(url, false);
                                        modified = true;
                                    }
                                } else {
                                    // Update the cache index to match the cached file on disk
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = cacheAllowed && isCacheFileExisting(activity, cacheItem.fileName);
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            // The cached file no longer exists or may not be used.
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With downloads allowed, queued entries for cacheable, non-live
                                // tracks start downloading.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads of cacheable tracks
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else {
                                    // Tracks that are not playing from this playlist are marked as stopped
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) && !(thisPlaylist && currentTrack)) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Get the current playing state for the track in this playlist
                            if (thisPlaylist && currentTrack) {
                                // The current track's cache state mirrors the player: streaming,
                                // playing or paused, while a stopped player leaves the state as it
                                // is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play states are not
                    // touched.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = cacheAllowed && isCacheFileExisting(activity, cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        // The cached file no longer exists or may not be used; stop tracking it.
                                        activity.audioCacheService.setFlag(url, false);
                                        modified = true;
                                    }
                                } else {
                                    // Update the cache index to match the cached file on disk
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = cacheAllowed && isCacheFileExisting(activity, cacheItem.fileName);
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            // The cached file no longer exists or may not be used.
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // True when any cache entry changed.
            return new Boolean(modified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // Only update the adapter if something actually changed
            if (!isCancelled() && modified.booleanValue()) {
                // onPostExecute runs on the main thread, so the rows can be redrawn here.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
