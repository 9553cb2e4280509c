/*
 * Runs a screen that lists the tracks of one playlist, drives playback through a bound
 * AudioService, and mirrors the service's state in a seekbar, time labels, play/pause buttons and
 * shuffle and repeat indicators. The playlist is either built at once from resource arrays or,
 * when it is expandable, requested from Audio24002_PlaylistManager through startService intents.
 * The result comes back through local broadcasts and the manager's static current-playlist hook.
 * onStart binds the service and registers the receivers, onStop undoes both, and the
 * service-connection callback reconciles the activity's playlist with the service's and starts any
 * requested autoplay. Shuffle and repeat modes live in a private SharedPreferences file and are
 * copied into both playlists whenever they change or a list arrives. A per-track context menu
 * offers track info, ringtone, notification and alarm sounds, sharing and cache actions, with
 * runtime permission requests carried through pending-request fields.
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
 * Plays the tracks of the Audio24002 playlist through the audio service.
 */
public class Audio24002 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean DEFAULT_AUDIO_CACHE_ENABLED = true;

    /**
     * Stored-playlist file name sent with the load, save and expand requests and to
     * createLoadIntent, so every request made here reads or writes the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio24002_playlist.json";

    /**
     * Cache file names handed to the cache service once it connects: the first is preloaded and
     * the second becomes its current file (see cacheServiceConnection).
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String HTML_CACHE_FILENAME = "Audio24002_cache.dat";

    /**
     * Theme key passed to the navigation helper when it decides whether the parent screen can be
     * reached.
     */
    private static final String THEME_ID = "material";
    /**
     * Analytics type for this screen; analyticsEventName lower-cases it and appends a suffix,
     * giving "audio_event".
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * Name given to every playlist expander created here, both on the resource path in onCreate
     * and on the expansion path in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio24002/playlist_234847_62321_24002";
    /**
     * Private preferences file that holds the shuffle and repeat modes, reached through getPrefs.
     * It is separate from the activity's own getPreferences file, which holds the scroll position
     * and player state.
     */
    private static final String PREF_FILE_NAME = "com.cyrevik.kissass_anbya2.AudioActivity";

    /**
     * Keys inside that file. Values are enum constant names read back with valueOf, so a stored
     * string that is not a constant name makes valueOf throw.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity's getPreferences file, written by savePlaylistState; only the scroll
     * index is read back here, by refreshAdapter.
     */
    private static final String SAVED_PLAYLIST_INDEX = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Bundle keys for the track-info dialog contents, written by onSaveInstanceState and read back
     * in onCreate so the fields survive recreation.
     */
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Scroll offset of the dialog's scroll view, and the item whose info was being fetched; a
     * restored fetch item also forces an immediate playlist reload in onCreate.
     */
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Remaining bundle keys: the URL whose live-stream lookup is skipped, the refresh-spinner
     * flag, the refresh-action flag, the expandable flag and the title text.
     */
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog: one for the
     * finished info dialog, one for the progress dialog shown while info loads.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Request codes naming the sound slot the user chose. They travel as ensureWritePermission's
     * requestCode, become the runtime permission request code, and map to RingtoneManager
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM in onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Activity request code for the system write-settings screen; it differs from 1 to 3, so
     * onActivityResult cannot confuse it with a permission request code.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Static, so all instances share it; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * Last toolbar color other than -1 received by onToolbarSwatchReady, used as the control bar
     * background.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate then fills it from the theme's accent color, and the
     * share fallback text uses it.
     */
    int accentColor = -1;

    /**
     * The sound slot and track index waiting on a permission; -1 in both means nothing is pending.
     * They are set before any dialog or system request, read when the result returns, and reset to
     * -1 on cancel, refusal or completion.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTarget = -1;

    /**
     * Overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single reusable toast, so successive mode messages replace each other's text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors, called at the end of onCreate and from
     * onToolbarSwatchReady, replaces both.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether playback events may
     * overwrite or blank the title.
     */
    private String statusText;

    /**
     * Set in serviceConnection.onServiceConnected and cleared in onDestroy. Most uses check it for
     * null first or go through isServicePlayingPlaylist, which requires it.
     */
    private AudioService audioService;
    /**
     * Assigned only when cacheServiceConnection connects. Uses here check it for null, and
     * downloads and deletes fall back to startService intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null checks
     * in onStart keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested is set just before
     * bindService, so onStart and playTrack do not issue a second bind while the first is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Whether the cache service connection is live; set and cleared only by
     * cacheServiceConnection.
     */
    private boolean cacheBound;

    /**
     * The list shown in the recycler. It is null until it is built from resources or delivered by
     * the playlist manager, and onServiceConnected can swap it for the service's own object when
     * both are the same list.
     */
    private Playlist playlist;

    /**
     * Gates for the context-menu entries and their handlers; the share-action flag controls the
     * toolbar share item in onCreateOptionsMenu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Obtained in onCreate. All receivers here are registered on it, so they only see broadcasts
     * sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle metadataHolder;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheStateTask;

    /**
     * View handles cached after the first lookup; onStop nulls trackTitleView and seekBar so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled by
     * bindTrackInfoFields.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by showTrackInfo and rendered by bindTrackInfoFields; the
     * scroll offset is restored when a description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set from the context menu, read in onPrepareDialog,
     * and cleared once the fetch ends or is cancelled.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    LoadTask metadataTask;
    /**
     * Volatile, so a value stored from any thread is visible to the others; isNewHtml treats a URL
     * equal to it as not needing a new live-stream lookup.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is produced by the manager service's expansion rather than built
     * directly from resource arrays; it also decides whether onStop saves the list and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist; onCreate sets it to
     * false.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh item.
     * refreshInProgress remembers a spin requested before that item existed, and needRefreshAction
     * decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible; bindTrackInfoFields renders nothing
     * unless it is set.
     */
    boolean showingTrackInfo;

    // Blinker for paused display
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick shows the current-time text when blinkVisible is set and hides it otherwise,
        // then flips the flag, so ticks alternate between visible and invisible.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick after a start hides the time text.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables the
     * track-info code posts to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * displayRotation records the display rotation at creation. autoPlayTrack holds the index from
     * the launching intent's AutoPlayTrack extra, with -1 meaning none, and is reset to -1 once
     * acted on.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    // Moves the seekbar along while a track plays
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it plays. A position of -1 means there is no
            // position, so the label reads 0:00. The loop reschedules itself only while isPlaying
            // holds, so a pause or stop ends it, and refreshPlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the analytics event name: "Audio" becomes "audio_event".
     */
    private static String analyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Updates any playlist UI when playback has changed in some way. Does not
     * update the track list.
     */
    private void refreshPlaybackUi() {

        // Looked up again on every call, because onStop nulls the cached seekbar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isServicePlayingPlaylist only tests that the service holds this list, so this branch
            // covers both a missing service and a service busy with another list.
            if ((audioService == null) || !isServicePlayingPlaylist()) {
                // No playback service, or the service is not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update play/pause buttons
                updatePlayPauseButtons(false);

                // Update seekbar and time
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Since playback is stopped, turn off blinking
                stopBlinking();

                // Redraws the rows so none keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // Returning here skips installing the seek listener, so the disabled seekbar has
                // no handler.
                return;
            }

            seekBar.setEnabled(true);
            // Even when the bar is enabled, no track may be loaded yet; position and duration are
            // queried only once the service reports it is prepared.
            if (!audioService.isPrepared()) {
                // No track is loaded
                seekBar.setProgress(0);
            } else {
                // The max equals the duration, so seekbar progress and getPosition share the same
                // units.
                seekBar.setMax(audioService.getDuration());
                // The now-playing text replaces the title only when no title view is cached, no
                // title was set, or the title still shows no_track; otherwise the current title
                // stays.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set the current seekbar position
                int progress = audioService.getPosition();
                String text = "0:00";
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    text = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(text);

                // Set the duration of the track
                String totalTimeText = "0:00";
                // A duration of -1 leaves the total at 0:00.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    totalTimeText = TimeFormatter.format(duration);
                }
                setTotalTimeText(totalTimeText);

                // Set the handler to update the seekbar as the track plays
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            // The listener is replaced on every call. Only user drags act: the service seeks only
            // when it holds this list, while the time label follows the thumb either way.
            seekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isServicePlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }
                    });

            // Update the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the total time display
     *
     * @param totalTime
     */
    private void setTotalTimeText(String totalTime) {
        // Looks the view up lazily and does nothing if the layout has no such view;
        // setCurrentTimeText follows the same pattern.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Updates the display of the track name
     *
     * @param title
     */
    private void setTrackTitle(String title) {
        // Recorded before the view check, so the text survives in statusText and in the saved
        // bundle even when the view is absent.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Updates the display of the currently "playing" time
     *
     * @param currentTime
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Turns off the blinking of the currently "playing" time display
     */
    private void stopBlinking() {
        // The blinker may stop while the label is hidden, so visibility is forced back to VISIBLE.
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the Pause button when <code>showPlay</code> is set and this playlist
     * is playing, and the Play button otherwise
     *
     * @param showPlay
     */
    private void updatePlayPauseButtons(boolean showPlay) {
        // Both conditions are needed: a service playing another list still leaves the Play button
        // showing here.
        boolean showPauseButton = false;
        if (showPlay && isServicePlayingPlaylist()) {
            showPauseButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colors the Shuffle button to reflect the specified <code>mode</code>
     *
     * @param mode
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets to the shuffle
        // drawable and tints it inactive. The default branch applies its own inactive tint and
        // returns early.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {

            int color;
            switch (mode) {
                case SHUFFLE:
                    color = activeIconColor;

                    break;

                case SEQUENTIAL:
                    color = inactiveIconColor;

                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                    return;
            }


            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the Repeat button to reflect the specified
     * <code>mode</code>
     *
     * @param mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS both use the plain repeat drawable and differ only in tint, while
        // ONE_TRACK swaps in the repeat-one drawable with the active tint. The default branch
        // returns after applying its own inactive tint.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            int color;
            switch (mode) {
                case OFF:
                    color = inactiveIconColor;

                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ALL_TRACKS:
                    color = activeIconColor;

                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    break;

                case ONE_TRACK:
                    color = activeIconColor;

                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Plays the track at a given <code>index</code>
     *
     * @param index
     */
    private void playTrack(int index) {
        // The playlist's current index moves first, even if no row exists at that index. The track
        // is then fetched through the adapter, and nothing is sent to the service when the
        // adapter, the item or the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null) {

            if (audioService != null) {
                // The service is handed this list before the play command, so the index in the
                // intent refers to this list.
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;

                audioService.setAutoStart(false);

                // The command goes through startService with the service's own play action, which
                // keeps the service running apart from the binding.
                String action = audioService.getPlayAction();

                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", index);

                startService(intent);

                // Makes setTrackTitle look the title view up again.
                trackTitleView = null;

                // If already bound, the UI refreshes at once; otherwise the bind made here lets
                // onServiceConnected refresh it and adopt the playlist.
                if (serviceBound) {
                    refreshPlaybackUi();
                } else {
                    serviceBindRequested = true;

                    // Bind to the service so we can modify the player
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Updates the track list to show the state of the currently playing track
     */
    private void refreshAdapter() {
        // Without a recycler there is nothing to fill, and autoplay is not attempted either.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so the recycler
        // keeps one adapter across playlist swaps.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio24002));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the last scroll position so we can return to the same place
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Restores the top row saved by savePlaylistState, defaulting to row 0.
        if (prefs != null) {
            int index = prefs.getInt(SAVED_PLAYLIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and a bound service; otherwise autoPlayTrack and
        // autoPlayPending stay set for onServiceConnected.
        if ((playlist != null)
                && (audioService != null)) {
            int autoplayIndex = autoPlayTrack;
            // An explicit index from the launching intent wins over autoPlayPending. Example:
            // AutoPlayTrack is 3 while the service is paused on this very list; nothing starts,
            // yet autoPlayTrack is still reset to -1, so the request is dropped rather than
            // retried.
            if (autoplayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsServicePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    // Autoplay is requested and either nothing is playing, or
                    // something from another list is paused.
                    playTrack(autoplayIndex);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsServicePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    // Same rule as above, starting from the first track.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio24002_activity_title);

        // Inflates the control bar into the stub; NO_ID lets the inflated root keep whatever id
        // its own layout gives it, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons route to onClick, which dispatches on the view id.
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
        // Row changes do not alter the recycler's own size, and setHasFixedSize tells it so.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        // Set when the dialog was showing or an info fetch was under way before recreation; either
        // case forces an immediate playlist reload below.
        boolean startedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            startedShowingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                startedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // Only a saved title overwrites the view; otherwise the layout's default text stays.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(SAVED_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }

        // Determine if we were called with instructions to auto-play
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay request.
            int autoplayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = autoplayIndex;

            intent.getBooleanExtra("fromNotification", false);
        }

        // This screen starts with no pending request to play track 0.
        autoPlayPending = false;

        // Check if we have to expand the playlist, or if it's currently being
        // done.
        if (!Audio24002_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio24002_track_types, R.array.Audio24002_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, passed as the maximum age of the
                // stored playlist. A max age of 0 forces a reload while track info is showing or
                // being fetched.
                long maxAge = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || startedShowingTrackInfo) {
                    // Force a reload while track info is being shown
                    maxAge = 0;
                }

                // Attempt to load the playlist
                loadPlaylist(maxAge);
            } else {
                // Create a playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable path: the list is built synchronously from the file, title,
                // description and type arrays, with modes from preferences, and shown at once.
                expander.name = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio24002_track_files,
                        R.array.Audio24002_track_titles,
                        R.array.Audio24002_track_descriptions,
                        R.array.Audio24002_track_types);

                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.playlistMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // Rotations etc
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio24002_track_types,
                        R.array.Audio24002_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh spinner for an expansion that is still running.
            if (Audio24002_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Update ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this.
        AdManager.loadInto(this, layout);

        // Track the rotation we've been created for
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The default display's rotation is recorded in displayRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with this screen's theme key.
        return helper.isReachable(this, THEME_ID);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist object is handed over through the
        // manager's static current-playlist hook, which is set before the service is started.
        Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.action.SAVE", null, this, Audio24002_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Set a hook to the playlist in PlaylistManager
        Audio24002_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the stored playlist if it is no older than maxAge milliseconds;
        // the outcome is handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.action.LOAD", null, this, Audio24002_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context, then builds an empty playlist carrying the name, id and
        // current modes and installs it as the manager's current playlist before the request is
        // sent.
        Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio24002_PlaylistManager.class);

        // Create a new playlist to use for expanding
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // Set that playlist in PlaylistManager
        Audio24002_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set the extras so the contents loaded via the service
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio24002_track_files);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio24002_track_titles);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio24002_track_descriptions);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio24002_track_types);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The PLAYLIST_EXPANDED handler does not call savePlaylist itself, unlike the
        // PLAYLIST_LOADED handler.
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast, by an ERROR_EXPANDING status,
        // or by onStop.
        startRefreshSpin();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio24002_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fetch item is stored only when present, so onCreate reads null for it otherwise.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Persists the spinner and refresh-action flags, so onCreateOptionsMenu can replay a spin
        // after recreation.
        outState.putBoolean(SAVED_START_PROGRESS, refreshInProgress);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Written on each pause, so refreshAdapter can restore the scroll position the next time
        // it builds the list.
        savePlaylistState();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, check its status now
        if (playlistExpandable) {
            AdManager.reset();

            // On return from the stopped state, an expandable list is refreshed according to the
            // manager's status: EXPANDED starts a new expansion and SAVED a load with a one-day
            // maximum age (86,400,000 ms). Any other status sends nothing.
            PlaylistStatus status = Audio24002_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // An existing playlist is available, try to load it, passing a
                // maximum age of 1 day
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    private void savePlaylistState() {
        // Without a layout manager there is no list yet, so nothing is saved.
        if (layoutManager != null) {

            // First fully visible row. RecyclerView.NO_POSITION (-1) comes back when no row is
            // fully visible, for example with an empty list, and is stored as 0.
            int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleIndex == RecyclerView.NO_POSITION) {
                topVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {

                    // Save this scroll position
                    ed.putInt(SAVED_PLAYLIST_INDEX, topVisibleIndex);

                    // The player state is stored by enum name, together with the current track
                    // index.
                    if (playlist != null) {
                        // Save the player state and index of playing track
                        ed.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(SAVED_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the method
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Receiver for SetRingtoneService broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {

            String action = intent.getAction();
            if (!"com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receiver for PlaylistManager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        // Dispatches broadcasts from PlaylistManager
        @Override
        public void onReceive(Context context, final Intent intent) {

            String action = intent.getAction();

            if ("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service only if the service has
                // no playlist or is playing this one.
                boolean replaceServicePlaylist = true;
                // Computed before the playlist field is replaced below, so it compares the
                // service's list with the old one. Only a service with no list, or one holding
                // this same list, is handed the new object.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    replaceServicePlaylist = false;
                }

                // The app-level repeat mode and shuffle mode are the ones in
                // preferences. Copy these into the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // The manager leaves its result in the static hook; a null result leaves the
                // screen unchanged.
                Playlist loadedPlaylist = Audio24002_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The preference modes override whatever modes the stored list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Runs before refreshAdapter, so the current index carried over from the
                    // service is already in place when the rows are drawn.
                    syncServicePlaylist(playlist);

                    // Refresh the adapter and save the playlist to disk.
                    refreshAdapter();

                    // Set the mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();

                    // Put the new playlist into the service if necessary, then
                    // refresh the UI
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // A service paused on this list keeps the time label blinking after the
                    // reload.
                    if ((audioService != null)
                            && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if ("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start the playlist expansion
                expandPlaylist();
            } else if ("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case, except that the list is not saved here and the
                // spinner is stopped even when the hook holds no playlist.
                boolean replaceServicePlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    replaceServicePlaylist = false;
                }

                // The app-level mode is the one from SharedPreferences. Copy
                // it into the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio24002_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Set the mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Set hook to new playlist in the service
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpin();
            } else if ("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name parsed with valueOf; only an expansion failure
                // changes the UI, by stopping the spinner.
                String status = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void stopRefreshSpin() {
        // Collapsing the action view ends the spin; refreshInProgress drops to false even when
        // there is no item yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void startRefreshSpin() {
        // Spin the refresh button if we have it, otherwise remember to do it later
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // Stays true only when the item does not exist yet, so onCreateOptionsMenu starts the spin
        // once the menu is built.
        refreshInProgress = (refreshMenuItem == null);
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and with
     * the live player state, then redraws the list if any record changed.
     */
    final class CacheStateTask extends AsyncTask {
        Audio24002 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Becomes true whenever a cache record changes and is returned, so onPostExecute knows
            // whether to redraw.
            boolean refreshAdapter = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Cache writing and downloading permissions are read once per pass from the
                // network preferences.
                boolean canWrite = NetworkPrefs.isCacheEnabled();
                boolean canDownload = NetworkPrefs.isDownloadAllowed();

                if (activity.audioService != null) {
                    Playlist currentServicePlaylist = activity.audioService.getPlaylist();
                    boolean isPlayingThis = activity.playlist.isSameAs(currentServicePlaylist);
                    // When the service holds another list, AudioItem.empty() is compared against
                    // instead; isCurrentTrack is then read only together with isPlayingThis, which
                    // is false.
                    AudioItem currentTrack = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it between
                    // tracks.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem c = activity.audioCacheService.getItem(fromUri);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone. A DOWNLOADED record without the flag gains it
                                // when the file exists and otherwise falls back to NONE.
                                if (c.cached) {
                                    if (!(canWrite && activity.isCachedFileAvailable(c.fileName))) {
                                        activity.audioCacheService.setFlag(fromUri, false);
                                        refreshAdapter = true;
                                    }
                                } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canWrite && activity.isCachedFileAvailable(c.fileName)) {
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshAdapter = true;
                                }
                                CacheItem.CacheState state = c.state;
                                // Queued tracks are downloaded only when downloads are allowed and
                                // the track is cacheable and not a live stream.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.url);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // current track of this list in the service is set to STOPPED.
                                    if (!isPlayingThis || !isCurrentTrack) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        refreshAdapter = true;
                                    }
                                }
                            }

                            // The current track of this list then takes the player's real state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // player leaves the record as it is.
                            if (isPlayingThis && isCurrentTrack) {
                                // Get the actual state of the player
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. A cached record keeps its flag
                    // when caching is on and the file exists and loses it otherwise; an uncached
                    // record is touched only in the DOWNLOADED state.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem c = activity.audioCacheService.getItem(fromUri);

                                if (c.cached) {

                                    if (canWrite && activity.isCachedFileAvailable(c.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(fromUri, false);
                                } else {
                                    if (c.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canWrite && activity.isCachedFileAvailable(c.fileName)) {
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshAdapter = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the task's result type is Object.
            return new Boolean(refreshAdapter);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // A cancelled task never redraws, even if it found changes.
            if (!isCancelled()) {
                if (refresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Receiver for AudioService broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        // Dispatches broadcasts from AudioService
        @Override
        public void onReceive(Context context, final Intent intent) {

            // Broadcasts are dropped unless the service is bound and holds this list; that test
            // also passes while the service is paused or stopped.
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED".equals(action)) {

                String value = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.STATE");
                intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);

                // The state extra is an enum name; valueOf throws if the extra is missing or is
                // not a constant name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);

                switch (state) {
                    case Stopped:
                        // Stopped: the bar and label are zeroed, Play shows, blinking stops, and
                        // the title is blanked unless it shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // If no status pending, clear the title
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        // Playing: the full refresh also restarts the progress loop.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Preparing:
                        // Preparing: the title switches to the now-playing text, Pause shows, and
                        // the position resets to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        // Paused: Play shows and the time label blinks until a later state stops
                        // it.
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so the playing row updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the extra, 0 when absent, and is applied only while
                    // a seekbar is cached.
                    int position = intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.NOW_PLAYING_TEXT");

                // Empty or null text becomes no_track. A non-empty text arriving while the service
                // is stopped is blanked when a title other than no_track is already recorded.
                if ((title != null) && (title.length() != 0)) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            // If no status pending, set the title to empty
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);

            } else if ("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyrevik.kissass_anbya2.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message leaves it
                // unchanged.
                String message = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already waiting on a bind; BIND_AUTO_CREATE creates
        // the service on demand.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.cyrevik.kissass_anbya2.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);

            // Bind to the service so we can modify the player
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        IntentFilter playbackIntentFilter;
        if (audioServiceReceiver == null) {

            // Playback broadcasts: state, now-playing text, position, track change and error.
            playbackIntentFilter = new IntentFilter("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED");
            playbackIntentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackIntentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED");
            playbackIntentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED");
            playbackIntentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.ERROR");
            playbackIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playbackIntentFilter);
            }
        }

        // Register receiver for the SetRingtone service
        IntentFilter setRingtoneIntentFilter;

        if (setRingtoneReceiver == null) {

            // Ringtone-service result and error broadcasts.
            setRingtoneIntentFilter = new IntentFilter("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        // Register the playlist manager receiver
        IntentFilter playlistManagerIntentFilter;

        if (playlistManagerReceiver == null) {

            // All five manager broadcasts go to one receiver that dispatches on the action.
            playlistManagerIntentFilter = new IntentFilter("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Update the seekbar and play/pause states
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // When activity goes away make sure we save the playlist
        if (playlistExpandable) {
            // If it's not currently being saved or expanded, save it.
            if (!Audio24002_PlaylistManager.isSavingOrExpanding(this)) {
                // Skipped while the manager is busy with a save or an expansion.
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            // Cancelled with interrupt and dropped, so a later start creates a fresh task.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound) {
            // Unbinding resets both bind flags, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Stopping the spinner here also clears refreshInProgress.
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        // A lookup that is still running is cancelled with interrupt, and its fetch item is
        // dropped with it.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;

        // Get rid of the service hook
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binding to the playback service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {

            // We've bound to the service, cast the IBinder and get the
            // service instance
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The service object is read from the binder's serviceReference; the later steps still
            // test it for null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshes first, so the controls reflect whatever the service is already doing.
            refreshPlaybackUi();

            if ((audioService != null)
                    && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with tracks keeps them. When they are this same list, the activity
                // adopts the service's object, so both share one current index and order; a
                // different list is left alone. A service with no list or an empty list receives
                // this one.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {

                    // Take over the service's playlist only if it is this one
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so copy our playlist in.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // servicePlaylist here is the list captured before the else branch above may have
                // replaced it.
                if (autoPlayTrack >= 0) {
                    // Same no-interrupt rule as refreshAdapter: start only when the service is
                    // stopped, or is paused on a different playlist.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A pending request without an index starts the first track without the
                    // stopped-or-paused check.
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            // Update indicators in case they have changed due to
            // service instantiation
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the caching service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {

            // We've bound to the cache service.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // Reads the cache service from the binder's serviceReference.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            // Flag it as bound to the service
            cacheBound = true;

            // Loads the audio cache file and selects the HTML cache file as current as soon as the
            // service is available.
            audioCacheService.preloadFile(AUDIO_CACHE_FILENAME);
            audioCacheService.setCurrent(HTML_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops metadataHolder.
            cacheBound = false;
            metadataHolder = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Both guards return before any entry is added, so an unknown index yields an empty menu.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // Each entry's item id is the track position and its group id the action (6 info, 1
            // ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; the notification and alarm entries do not.
        if (showRingtoneMenu && isCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean isCellularPhone() {
        // Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
        // phone.
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 cannot be a track position, so such items go to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroupId = item.getGroupId();
        // Info: remembers the track and shows the progress dialog; onPrepareDialog starts the
        // lookup.
        if (menuGroupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    gettingTrackInfoItem = selectedItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }

            return true;
        }
        switch (menuGroupId) {
            // Sound slots: when system settings are writable, the storage permission is checked
            // next. Otherwise the user is first sent to grant write-settings access, and
            // onActivityResult resumes the chain.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        ensureWritePermission(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                return true;

            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        ensureWritePermission(REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                return true;

            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        ensureWritePermission(REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                    }
                }
                return true;

            case 4:
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            // The share text carries the title with artist, album and year, and
                            // possibly the URL; see buildNowPlayingText.
                            String nowPlaying = buildNowPlayingText(shareItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Download then play: only cacheable tracks that are not live streams qualify, and
            // nothing happens for the rest.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // A fresh id keeps this PendingIntent apart from earlier ones,
                                // since the system reuses a PendingIntent whose request code and
                                // intent match an existing one.
                                int notificationId = IdGenerator.next();
                                Playlist selectedPlaylist = playlist;
                                String title = selectedItem.title;

                                Intent intent = new Intent("com.cyrevik.kissass_anbya2.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                                if (selectedPlaylist != null) {
                                    // The playlist id extra carries the playlist's localBroadcast
                                    // value, and the manager prefix is sent alongside it.
                                    intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_ID", selectedPlaylist.localBroadcast);
                                }
                                intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_MANAGER_PREFIX", Audio24002_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.cyrevik.kissass_anbya2.extra.TITLE", title);
                                }

                                // The service loads the playlist through this intent before playing
                                Intent loadIntent = Audio24002_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                // The nested load request gets its own fresh request code for the
                                // same reason.
                                intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                // Played once the download is done
                                PendingIntent loadAndPlayIntent = PendingIntent.getService(this, notificationId, intent, 0);
                                if (loadAndPlayIntent != null) {
                                    // A bound cache service downloads directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent with the autoplay
                                    // extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.url, false, true, loadAndPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", selectedItem.url);
                                        downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT", loadAndPlayIntent);
                                        startService(downloadIntent);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    // Shown when PendingIntent.getService returned null.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                return true;

            // Download only: same eligibility as above, without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.url);
                                } else {
                                    Intent intent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                return true;

            // Cancel download: needs a bound cache service, and nothing happens otherwise.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                }
                return true;

            // Both group ids start playback of the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);

                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause applies only when the service holds this list and the chosen track is its
            // current one.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            String action = audioService.getPauseAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;

            // Stop, under the same condition as pause.
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;

            // Rewind: for the service's current track the player seeks to 0 and the stored
            // progress is zeroed. For any other track only the stored progress is zeroed, which
            // needs the cache service. The rows redraw only if something was cleared.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean clear = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            // This is the item we have to stop and clear
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            }
                            clear = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            clear = true;
                        }

                        if (clear) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;

            // Deletes the cached file, through the bound service or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.url);
                        } else {
                            Intent intent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    private boolean canWriteSettings() {
        // Below API level 23 (M) there is no runtime write-settings grant, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(final int requestId, final int position) {
        // Recorded before the dialog, so onActivityResult knows which slot and track to resume.
        pendingPermissionRequest = requestId;
        pendingPermissionTarget = position;

        DialogInterface.OnClickListener dc = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // OK opens the system write-settings page for this package. The default label
                    // sits with BUTTON_NEGATIVE, so any button other than OK clears the pending
                    // request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyrevik.kissass_anbya2"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog without a button also clears the pending request.
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTarget = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dc, cl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION: {
                // The outcome is judged by canWriteSettings, not by resultCode; if access is now
                // granted and a request is pending, the storage check continues.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1
                            && pendingPermissionTarget != -1) {

                        ensureWritePermission(pendingPermissionRequest, pendingPermissionTarget);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTarget = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // Only one permission is requested, so the first grant result decides; codes 1 to
                // 3 map to the ringtone, notification and alarm types.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is used up by any result, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionTarget = -1;
    }

    private void ensureWritePermission(final int requestCode, int position) {
        // Stored so the rationale dialog can reuse the code and onRequestPermissionsResult can
        // find the track.
        pendingPermissionRequest = requestCode;
        pendingPermissionTarget = position;

        // Check if we have write permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user confirms in a dialog before the
            // request; otherwise the request goes straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener dc = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission.
                                ActivityCompat.requestPermissions(Audio24002.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), dc, cl);
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: acts at once and clears the pending state, since no request
            // was made and so no callback follows.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTarget = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dc, DialogInterface.OnCancelListener cl) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dc)
                .setNegativeButton(android.R.string.cancel, dc)
                .setOnCancelListener(cl)
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean overflowMenu = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with its icon or removed entirely.
        if (showShareAction) {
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

        // The refresh item is kept only when needRefreshAction is set; a spin requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes overflowMenu false to the base class overload.
        return super.onCreateOptionsMenu(inflater, menu, overflowMenu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the stored shuffle mode: SEQUENTIAL marks off, and
        // any other mode marks on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int id = (mode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // OFF and unknown modes mark the off item.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Mode changes are collected in the switch and applied after it, with no toast message.
        Playlist.PlaylistMode shuffle = null;
        boolean setShuffle = false;

        Playlist.RepeatMode repeat = null;
        boolean setRepeat = false;
        int id = item.getItemId();
        switch (id) {
            // Shuffle items do not set handled, so after the mode is applied they still reach the
            // base class.
            case R.id.shuffle_mode_off:
                shuffle = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffle = true;
                break;

            case R.id.shuffle_mode_on:
                shuffle = Playlist.PlaylistMode.SHUFFLE;
                setShuffle = true;
                break;

            // Repeat items count as handled only when a playlist exists; without one nothing
            // changes and the base class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeat = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeat = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeat = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {
                String nowPlaying = "";
                // With a prepared player, the text is listening_to around the service's
                // now-playing text, skipping empty and no_track titles, plus the current item's
                // URL when showUrl allows. Otherwise it comes from this list's current track.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                nowPlaying = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.showUrl()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fallback text when nothing could be built from the track.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // Refresh the playlist
                savePlaylistState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

        }
        if (setShuffle) {
            setShuffleMode(shuffle, null);
        }
        if (setRepeat) {
            setRepeatMode(repeat, null);
        }
        // Unhandled items go to the base class; its true is returned, and otherwise handled
        // (false) is.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Builds listening_to text. Example: title "Song", artist "Band", no album and year "1999"
     * give "Song (Band, 1999)", and with showUrl the URL follows after a space. A track with no
     * title uses its URL alone, a null item gives an empty string, and each result passes through
     * the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                nowPlaying = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.showUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String fileUri = item.url;
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog; showDialog reuses the instance, and
        // onPrepareDialog runs before each showing.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView, so bindTrackInfoFields and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog with OK or by cancelling clears
                                // showingTrackInfo, so a later save does not restore it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup, drops its item and removes the dialog, so the
                // next request builds it afresh; with no task running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            gettingTrackInfoItem = null;

                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the track-info dialog's view from the trackInfo fields.
     */
    void bindTrackInfoFields() {
        // Renders only while the dialog is meant to show; the title falls back to
        // track_has_no_title when empty.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String newTitle = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null) {
                        if (trackInfoTitle.length() > 0) {
                            newTitle = trackInfoTitle;
                        }
                    }
                    view.setText(newTitle);
                }

                // Each optional section (artist, album, year, stream statistics, description)
                // shows its heading, divider and text when the value is non-empty, and hides all
                // three otherwise.
                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewBar = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }

                    if (viewBar != null) {
                        viewBar.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewBar = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewBar = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewBar = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewBar = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out the new text;
                            // trackInfoScrollY is read when the runnable runs.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                bindTrackInfoFields();
                break;

            case GET_TRACK_INFO_DIALOG:
                // Copied into a final local, so the listeners and runnables below keep this exact
                // item.
                final AudioItem itemForTrackInfo = gettingTrackInfoItem;

                if (itemForTrackInfo != null) {
                    // Live streams get a metadata lookup unless the URL equals lastBadHtml, in
                    // which case the dialog opens at once with an empty result.
                    if (itemForTrackInfo.type.isLiveStream()) {
                        if (isNewHtml(itemForTrackInfo.url)) {
                            gettingTrackInfoItem = itemForTrackInfo;

                            // Use a metadata task to get the stream info
                            MetadataTask task = new MetadataTask(new Audio24002_TrackInfoResultListener(this, itemForTrackInfo));
                            metadataTask = task;
                            String[] urls = new String[1];
                            urls[0] = itemForTrackInfo.url;
                            task.execute(urls);
                        } else {
                            showTrackInfo(itemForTrackInfo, DialogResult.empty());
                        }
                    } else {
                        // Other tracks use an asset task for bundled files and a stream task
                        // otherwise; both report to the same loaded-listener.
                        gettingTrackInfoItem = itemForTrackInfo;

                        TrackInfoListener listener = new Audio24002_TrackInfoLoadedListener(this, itemForTrackInfo);

                        if (itemForTrackInfo.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;

                            try {
                                String fromUri = itemForTrackInfo.url;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty: folder "audio" and file "a.mp3" open "audio/a.mp3".
                                String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder))) {
                                    fromUri = folder + "/" + fromUri;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUri)});
                            } catch (IOException e) {
                                // A failed open clears the fetch state and posts a runnable that
                                // shows the info dialog for this item.
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio24002_ShowTrackInfoRunnable(this, itemForTrackInfo));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            String[] urls = new String[1];
                            urls[0] = itemForTrackInfo.url;
                            task.execute(urls);
                        }
                    }
                } else {
                    // With no item to look up, an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio24002_TrackInfoErrorRunnable(this));
                    }
                }
                break;

        }
    }

    void showTrackInfo(final AudioItem item, final DialogResult info) {
        // Clears the lookup fields first, then fills the dialog fields on the handler's thread.
        hideTrackInfoLoading();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // recreates it with fresh listeners.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // A non-empty result appends the song title after two line breaks and builds
                    // five lines of stream statistics: online or offline, current and unique
                    // listeners, peak, maximum and bitrate.
                    if ((info != null) && (info != DialogResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        String title = item.title;
                        if (info.getSongTitle().length() > 0) {
                            title += lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        trackInfoTitle = title;

                        String signalState = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = signalState + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared here; only the title, the statistics and
                    // the description come from this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Resets the scroll offset, so new info opens at the top.
                    refreshTrackInfoView();
                    // Set before showDialog, because onPrepareDialog renders through
                    // bindTrackInfoFields, which checks this flag.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Ends a lookup by clearing the task and item fields; it does not cancel the task.
     */
    void hideTrackInfoLoading() {
        // Clear the task so the caller knows we're done
        Audio24002.this.metadataTask = null;

        // gettingTrackInfoItem turns into null here also so we don't retry
        Audio24002.this.gettingTrackInfoItem = null;
    }

    /**
     * Only resets the dialog's saved scroll offset to 0.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null URL or one equal to lastBadHtml; with lastBadHtml null, any non-null URL
     * counts as new.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands this list to the service and plays its current index, or index 0 when there
        // is no list.
        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);

                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // With the service on this list, previous and next are service commands. Otherwise
            // only this list's current index moves and the rows redraw, without starting playback.
            if (isServicePlayingPlaylist()) {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    // Update adapter to pick up new "current track"
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update adapter to pick up new "current track"
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast.
            Playlist.PlaylistMode mode = getShuffleMode();

            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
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

    /**
     * Tests that the bound service holds this same list, whether it is playing, paused or stopped.
     */
    boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Hands <code>loadedPlaylist</code> to the service, carrying over the
     * service's current track and player state when both hold the same list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a list.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // The player state is copied whenever the service has a list, including when the two
            // lists are already equal.
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Callers have just set the playlist field to loadedPlaylist. When the service's
                // list differs from it, the hand-over goes ahead only for the same list; a
                // different one returns before setPlaylist.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item actually
                    // playing; otherwise the loaded list is searched by item, then by URL.
                    // Example: with service index -1 and the current item at position 2 of the
                    // loaded list, the loaded list's index becomes 2. An index outside the loaded
                    // list leaves its current index unchanged.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if ((playlistIndex == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // First try to get the index by comparing the items
                            playlistIndex = loadedPlaylist.indexOf(currentTrack);
                            if (playlistIndex == -1) {
                                // Then try the file name
                                playlistIndex = loadedPlaylist.indexOf(currentTrack.url);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // Copy the playlist index from the service to the new playlist.
                    if (loadedPlaylist.isValidIndex(playlistIndex)) {
                        loadedPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // Copy state
                loadedPlaylist.playerState = audioService.getState();
            }

            // The loaded list ends up in the service unless the early return above was taken.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // False without a bound cache service or for a null or empty path; otherwise checks for
        // the file at the cache service's path.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    private SharedPreferences getPrefs() {
        // Mode-preference file shared by getRepeatMode, getShuffleMode and both setters.
        return getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to OFF when nothing is stored. valueOf never returns null, so the fallback
            // below runs only if getPrefs returned null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            // Mode hasn't been set yet.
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

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme for shuffle, defaulting to SEQUENTIAL.
            mode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            // Mode hasn't been set yet.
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

    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {

        // The activity's list takes the mode and is reshuffled when shuffle is switched on.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = mode;

            // The service's list takes the mode too, but is reshuffled only when there is no list
            // here or it does not share its order with this list.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.sharesOrderWith(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name for getShuffleMode; commit writes synchronously.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast, as on the menu path.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service takes the mode through setRepeatMode and the activity's list through its
        // field; the value is then stored for getRepeatMode.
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void setRingtone(int trackPosition, int ringtoneType) {
        // Ringtones can't be set on devices without a phone, so disallow those
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // External storage must be mounted; otherwise a toast names the sound type.
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }

                if (item != null) {
                    // Live streams cannot become sounds; the toast names the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone slot needs a phone radio, while notification and alarm
                        // sounds are allowed on any device. The service gets the item, the
                        // playlist folder and the type, and onStart registers for its result
                        // broadcasts.
                        if (isCellularPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(Audio24002.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio24002.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio24002.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio24002.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // Created once with empty text and reused, so a new message replaces the one
                // showing.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // TYPE_RINGTONE keeps the default ringtone label; any type other than the three throws
        // IllegalArgumentException.
        int resourceId = R.string.ringtone;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private void applyThemeColors(int toolbarColor) {
        // Change button colors to match toolbar
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            activeIconColor = toolbarColor;
        }
        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color when the toolbar theme exists, with activeIconColor passed along.
        inactiveIconColor = activeIconColor;

        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeIconColor);
        }

        // Play/pause button
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // The playback controls and time and title texts take the active color; shuffle and repeat
        // start inactive until updateShuffleIndicator and updateRepeatIndicator retint them.
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Current track text
        TextView currentTrackView = (TextView) findViewById(R.id.track_title);
        if (currentTrackView != null) {
            currentTrackView.setTextColor(activeIconColor);
        }

        // Current time text
        TextView secondaryText = (TextView) findViewById(R.id.time_current);
        if (secondaryText != null) {
            secondaryText.setTextColor(activeIconColor);
        }

        // Prev/next buttons
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time text
        secondaryText = (TextView) findViewById(R.id.time_total);
        if (secondaryText != null) {
            secondaryText.setTextColor(activeIconColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A toolbar color of -1 leaves the control bar background unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Control bar color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Icon and text colors follow the accent color.
        applyThemeColors(accentColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad once the base class reports its delayed load.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);
    }

    @Override
    protected void setContentView() {
        // Layout in which onCreate finds the control stub, the recycler and the ad layout.
        setContentView(R.layout.audio_main);
    }
}
