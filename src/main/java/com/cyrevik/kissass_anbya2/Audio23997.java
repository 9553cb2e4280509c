/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, using AudioCacheService for downloads when one is
 * connected. Loading, expanding and saving the playlist are handed to Audio23997_PlaylistManager
 * through service intents, and the results come back as local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, synced with the player. Player events arrive
 * through AudioServiceReceiver and refresh the seek bar, time labels, title and play/pause
 * buttons. Shuffle and repeat modes live in shared preferences and are copied onto both the local
 * and the service playlist. Long-press actions set ringtones after permission checks, share text,
 * control the cache, or fetch track details shown in a dialog.
 */
package com.cyrevik.kissass_anbya2;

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
 * An activity that is also its own click, item-click and context-menu listener. TrackListAdapter
 * reports a row index to onItemClick and onCreateItemContextMenu, and that index becomes the
 * context-menu item id that onContextItemSelected later reads back.
 */
public class Audio23997 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {
    private static boolean ready = true;
    /**
     * One static NavigationHelper shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();
    /**
     * Set by onToolbarSwatchReady from a swatch background other than -1, and painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state, and several paths compare it with the no_track string to decide
     * whether the title should change.
     */
    private String statusText;

    // The service that plays audio
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop. The null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;
    // The audio cache service
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate before any receiver is registered; onStart and onStop register and
     * unregister all three receivers through it, so they only hear broadcasts sent inside the app
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so that a sync does not keep running after the screen is
     * hidden.
     */
    private CacheSyncTask cacheTask;

    // UI elements associated with the track info dialog
    private View trackInfoView;
    // Information to be displayed in the track info
    int trackInfoScrollY;
    /**
     * These track info strings are filled by fillTrackInfo or by the lookup listeners, read by
     * applyTrackInfo, and written to and read back from the instance state bundle, so an open
     * dialog shows the same text after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The item for which we're trying to get metadata, if any
    AudioItem pendingItem;
    // The task that asynchronously gets track information upon long-click
    LoadTask runningTask;
    // The last stream address for which no Shoutcast information could be read
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager rather than read
     * directly. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. When set, it makes onServiceConnected or refreshPlaylistView
     * start track 0, and whichever acts first clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps its refresh item, which onCreateOptionsMenu
     * decides from refreshNeeded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * replays the request, and it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true whenever the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible. applyTrackInfo fills the dialog
     * only while it is set, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;

    // Playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle metadataLoader;
    /**
     * Looked up lazily and nulled in onStop so the next start finds the current view instead of
     * keeping an old one.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    // TextView that shows the total time for the current track
    private TextView totalTimeView;
    /**
     * Nulled in playTrack and onStop so that setTrackTitle looks the view up again on its next
     * call.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The value -1 means unset. onCreate fills it from ThemeColors.getAccentColor, and the share
     * fallback passes it to ThemeColors.getDisplayName.
     */
    int appTitleId = -1;
    /**
     * This field and pendingTrackIndex hold a ringtone request while a permission dialog, the
     * permission prompt or the system write-settings screen is open; -1 means nothing is pending.
     * Every outcome path clears both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // The type of player to use for playing this track
    private PlayerType playerType = PlayerType.STREAM;

    // Our toast, in case one is already showing.
    private Toast toast = null;

    /**
     * Both colours keep this starting value until applyControlColors replaces them, which happens
     * in onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // A flag indicating whether we're connected to the player service or not
    private boolean serviceBound = false;
    // A flag indicating whether we're binding to the player service
    private boolean serviceBinding = false;
    // Flags indicating which features should be available
    private boolean ringtoneAllowed = true;
    /**
     * These feature flags decide which entries onCreateItemContextMenu adds and are checked again
     * in onContextItemSelected before an entry acts.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    // Our handler
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int rotation = -1;
    /**
     * Taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. The first of
     * onServiceConnected or refreshPlaylistView that has both a playlist and a service uses it
     * once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    // The ServiceConnection to the AudioService.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference gives the service object. That
            // lookup can yield null, which is why the blocks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            isLoggingEnabled();
            // If the service is already paused on this playlist when the activity connects, the
            // time label starts blinking at once, just as it does when a Paused broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            // Reconciles the two playlists. If the service already plays an equivalent list, the
            // service's object is adopted; if the service has none, the local one is handed over.
            // A service playing a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // We use the service's playlist so that its state changes show in our list
                        playlist = servicePlaylist;
                        // Each time a playlist is handed to the service in this activity,
                        // startIndex is reset to 0 and auto-start is set or turned off.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Our playlist hasn't been set yet in the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // A requested track starts only if the service is stopped, or paused on a
                // different playlist. For example, with the service paused on this same playlist,
                // nothing restarts. Either way the request is consumed so it does not run again.
                if (autoPlayTrack >= 0) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy, so
            // code that only tests it for null can still reach a service that has gone away.
            serviceBound = false;
        }
    };

    // The ServiceConnection to the AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Loads the shared cache file and then makes this activity's own cache file the
            // current one.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.preloadFile("audio_cache.dat");
            audioCacheService.setCurrent("Audio23997_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The metadata handle depends on the cache service, so it is dropped along with the
            // connection.
            metadataLoader = null;
            isAutoPlayEnabled();
        }
    };

    // Blinks the current time readout while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The blinker can tick before currentTimeView has been looked up, so a missing view is
            // skipped rather than dereferenced.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                // Alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
                // space, so neighbouring controls do not shift while it blinks.
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time readout once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none. The bar is still given -1 and
                    // the label is reset to 0:00 rather than formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The updater only schedules itself again while the service is playing, so the
                    // one-second loop ends on pause or stop. updateControls starts it again when
                    // playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio23997.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Reached when the service exists but the seek bar has not been found; nothing is
                // updated in that case.
                isLoggingEnabled();
            }
        }
    };

    /**
     * Builds the "listening to" share text. With a title it adds the non-empty artist, album and
     * year in brackets, separated by commas. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". Items that show their URL get a space and the URL added.
     * Without a title the URL alone is used, and with neither the listening_to string is formatted
     * with an empty value.
     */
    private String describeTrack(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                info = title;
                if (item.showUrl()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    info = item.url;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Saves the request and track first so that the rationale dialog and
     * onRequestPermissionsResult can find them later. A checkSelfPermission result other than 0,
     * which is PERMISSION_GRANTED, means storage access still has to be asked for.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one. Only
                        // the positive button goes on to the system prompt; every other choice
                        // clears the pending request.
                        switch (which) {
                            case -2:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            case -1:
                                ActivityCompat.requestPermissions(Audio23997.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio23997.this.pendingRequestCode);
                                return;
                            default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code is reused as the permission request code, so
            // onRequestPermissionsResult receives 1, 2 or 3 and can tell which sound type was
            // asked for.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission is already granted, so the request code is turned into a sound type: 1
        // becomes 1, 2 becomes 2, and 3 becomes 4. An alarm request from menu group 3 therefore
        // calls setSound with type 4. Other codes do nothing.
        switch (requestCode) {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAgeMillis as
     * an age limit; onCreate passes one day (86400000 = 24 × 60 × 60 × 1000) or 0. The result
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.action.LOAD", null, this,
                Audio23997_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio23997_playlist.json");
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream, or when metadata could not be read. info is
     * compared by reference with DialogResult.empty(). Artist, album and year are always cleared
     * on this path.
     */
    private void fillTrackInfo(AudioItem item, DialogResult info) {
        String shoutcast;
        if (info != null && info != DialogResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, two line separators, then
            // the song. For example, "Radio" and "Live Set" give "Radio", a blank line, then "Live
            // Set". With an empty song title only the item title is used.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five separator-delimited lines: online or offline status (chosen by whether online
            // is non-zero), current and unique listeners, peak, maximum and bitrate, each
            // formatted from a string resource.
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called away from the main thread, so all dialog work is posted to the handler. The
     * lookup is detached first, so cancelling the progress dialog in the meantime finds no task to
     * cancel.
     */
    void showShoutcastInfo(final AudioItem item, final DialogResult info) {
        killGetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens.
                    // showingTrackInfo is set before showDialog because onPrepareDialog passes
                    // through applyTrackInfo, which fills the views only while that flag is true.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    refreshTrackInfo();
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Ends the running lookup, so cancelling the progress dialog no longer finds it.
     */
    void killGetTrackInfo() {
        runningTask = null;
        pendingItem = null;
    }

    /**
     * Resets the track info dialog's scroll position before it is shown.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL and unknown modes reset the drawable and use the inactive colour. SHUFFLE
            // keeps the current drawable and only switches to the active colour.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then updates the
     * icon, writes the preference that getSavedShuffleMode reads, and shows an optional toast.
     * Turning shuffle on reorders the list right away.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // The service playlist is shuffled again only when there is no local playlist or
            // sharesOrderWith says the two lists do not share an order. This keeps a second
            // shuffle off a list whose order already follows the local shuffle.
            if (mode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the getSavedShuffleMode and getSavedRepeatMode
                // calls that follow right away in onClick and onPrepareOptionsMenu see the new
                // value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This primary-colour filter is replaced straight away by the activeColor
                    // filter applied after the switch, so ALL_TRACKS ends up the same colour as
                    // ONE_TRACK.
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * The service's repeat mode is set first, then the local playlist field, the icon and the
     * REPEAT_MODE preference. A null or empty message skips the toast, as the options-menu callers
     * intend.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value. The
     * cancel listener covers the back key and taps outside the dialog, which fire no button click.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the caller reports playing and the service is playing
     * this activity's playlist; otherwise the play button is shown. Exactly one of the two is
     * visible once both views are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean shouldUpdateControls() {
        return true;
    }

    /**
     * Returns false when there is no cache service or the name is null or empty; otherwise it
     * checks whether a file exists at the path the cache service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * A null URL counts as not different. While lastBadHtml is null, any non-null URL counts as
     * different, so the first lookup always runs.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The positive button opens the system write-settings screen for this app's package with
     * request code 50. The pending request survives that trip, and onActivityResult resumes it
     * through setSoundWithPermission.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.cyrevik.kissass_anbya2"));
                            Audio23997.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Makes the given playlist follow the state of the one the service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service has no playlist, the
        // new one is simply handed over below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list differs from the current local one but isSameAs the new
                // list, the service's current track is carried across. Its own index is used if it
                // still points at the playing item; otherwise the new list is searched for the
                // item and then for its URL. For example, a track playing at index 3 of the old
                // order that sits at 5 in the new list makes 5 current.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // A service busy with an unrelated playlist keeps it; the new list is not
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so its rows draw as playing,
                // paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created and reused, so a second message replaces the first one's text instead
     * of queuing behind it.
     */
    private void showToast(String message) {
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

    private static boolean isLoggingEnabled() {
        return false;
    }

    private void applyControlColors(int color) {
        // -1 means take the primary colour of the theme named by the toolbar_theme attribute.
        // Without that attribute the previous activeColor stays.
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // inactiveColor defaults to the active one, then becomes the theme's secondary text colour
        // derived from it when the theme can be resolved.
        inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // switch them to the active colour when their mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and there is telephony for ringtones (type 1). Each failure shows
     * a long toast and stops.
     */
    private void setSound(int trackIndex, int soundType) {
        // "mounted" is the Environment.MEDIA_MOUNTED state. The checks run outer to inner, so a
        // missing playlist is reported only when storage is mounted.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // pass on a device without a phone radio.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done by SetRingtoneService, which receives the item, the
                    // playlist's folder and the sound type. It reports back with RINGTONE_SET or
                    // ERROR broadcasts that SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * The index becomes current in the local playlist first, so the list can show it even when
     * nothing plays. Playback starts only if the adapter has an item at that index and a service
     * is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play command goes through startService, not a method call, so the service runs
            // its own play handling and stays started after this activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next setTrackTitle look it up again, and updateControls
            // then rewrites the title because titleView is null.
            titleView = null;
            // While unbound, the same intent is used to bind; updateControls then runs from
            // onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the prefix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 1 to the ringtone name, 2 to notification sound and 4 to alarm sound. Any
     * other value throws IllegalArgumentException, so callers must only pass the types produced by
     * setSoundWithPermission or onRequestPermissionsResult.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state and later
        // comparisons with no_track still see the latest title.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Seeds the playlist manager with a playlist built from the saved modes, this playlist's name
     * and this class's id, then starts the EXPAND action with the resource arrays for files,
     * titles, descriptions and types. SAVE_AFTER_EXPANDING asks the manager to write the file, and
     * the result comes back as a PLAYLIST_EXPANDED broadcast that hides the refresh progress shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio23997_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio23997/playlist_234847_62321_23997";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio23997_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio23997_track_files);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio23997_track_titles);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio23997_track_descriptions);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio23997_track_types);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio23997_playlist.json");
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and after that only given the new playlist, so the
        // RecyclerView keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio23997));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the list position that saveListState stored in this activity's own
            // preferences, with 0 as the default.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // The same auto-play rule as in onServiceConnected, but here a pending track-0 request
        // also starts only when the service is stopped or paused on another list. Without a
        // service both requests wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method returns early, skipping the reset of
                // autoPlayPending below.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, so the shuffle and repeat modes are shared by every activity
        // that opens it. The list position uses getPreferences, which is private to this activity.
        return getSharedPreferences("com.cyrevik.kissass_anbya2.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // The stored name goes through valueOf, which throws IllegalArgumentException for a
            // name not in RepeatMode. With no stored value the default is OFF, so the fallbacks
            // below are reached only when no preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.PlaylistMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlaylistMode mode;
        if (preferences != null) {
            // As with the repeat mode: valueOf rejects unknown stored names, and the default is
            // SEQUENTIAL when nothing has been stored yet.
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list, which is
            // stored as 0 so the restore in refreshPlaylistView always scrolls to a real position.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state and current index are saved too; getCurrentIndex may be
                        // -1 when no track is current.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both a service and a playlist exist and the service's playlist isSameAs
        // this one. Most controls and every service broadcast check this before acting.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 changing system sound settings needs a separate user grant, checked with
        // Settings.System.canWrite. Earlier releases grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. Phone type 0 is PHONE_TYPE_NONE,
        // which devices without a phone radio report.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Without a menu item yet, startProgressWhenReady stays true and onCreateOptionsMenu replays this
     * call. With an item, the flag is cleared.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshAction() {
        // Clearing startProgressWhenReady as well keeps a later onCreateOptionsMenu from starting
        // the progress again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateControls() {
        // The seek bar is looked up fresh on each call rather than reused, since onStop nulls it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is only rewritten when there is no title view yet, no saved text,
                    // or the saved text is the no_track placeholder, so a title set by a broadcast
                    // is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop, which ends by itself once playback
                        // stops.
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only drags by the user seek,
                // and only while the service plays this playlist; the time label follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service plays another playlist or none: the controls reset to the
            // idle state and the list is redrawn so no row still shows as playing.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is passed through the manager's static holder before the SAVE intent is sent,
     * so the manager must read it from there; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.action.SAVE", null, this,
                Audio23997_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio23997_playlist.json");
        Audio23997_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopTimeBlink() {
        // Forcing the label visible after stopping keeps it from staying hidden if the stop
        // happens during an off phase. Without a time view the blinker is not stopped.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        // The icons follow the saved preferences, not the playlist objects.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses its group id for the action and the track index as its item id: 6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid index adds nothing, and
        // the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio23997_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system settings screen. If
        // access is now granted, the pending request continues and may still need storage
        // permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and asks it to play the current index,
            // or 0 when there is no playlist; the index may be -1 when no track is current.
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
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next are sent to the service only while it plays this playlist.
                // Otherwise only the local cursor moves and the list is redrawn, so nothing starts
                // playing.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The toggle reads the saved mode, not the playlist field, so it stays correct
                    // before any playlist has loaded.
                    if (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 has no track behind it, so the menu item is passed to the base class.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                // Inside the inner switch, break groups leaves both switches and reaches the final
                // return true without the analytics calls, while a plain inner break goes through
                // them.
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            // Ringtone, notification and alarm share one path: write-settings
                            // access is checked first, then storage permission inside
                            // setSoundWithPermission, with request codes 1 to 3.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String description = describeTrack(selected);
                                    // Falls back to a listening-to line built from the app display
                                    // name when the description is empty.
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, ThemeColors.getDisplayName(this, appTitleId))
                                            : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                // Download and play: a play PendingIntent carries the track index,
                                // playlist id, manager prefix, optional title and a second
                                // PendingIntent that reloads the playlist file. The download goes
                                // to the bound cache service, or, without one, through a DOWNLOAD
                                // intent that autoplays when done.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                            // Each PendingIntent gets its own request code from
                                            // IdGenerator. PendingIntents that match on intent and
                                            // request code are shared, so reusing a code could
                                            // hand the cache service an older play intent.
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent("com.cyrevik.kissass_anbya2.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_ID",
                                                        currentPlaylist.localBroadcast);
                                            }
                                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio23997_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio23997_PlaylistManager.newLoadIntent(this,
                                                    "Audio23997_playlist.json");
                                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (playPendingIntent != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(selected.url, false, true, playPendingIntent);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", selected.url);
                                                downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT",
                                                        playPendingIntent);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Download only: the same checks as above, with autoplay off and
                                // no play intent.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selected.url);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", selected.url);
                                            cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 13:
                                    // Cancelling needs the bound cache service; there is no
                                    // intent-based path for it.
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            audioCacheService.cancelDownload(selected.url);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop act only on the track the service is
                                    // currently playing from this playlist.
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 18:
                                    // Rewinding seeks to 0 if the track is the current one here,
                                    // and also stores progress 0 in the cache. Other tracks only
                                    // get the stored progress reset. The list redraws only when
                                    // something was changed.
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSameAs(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.startIndex = 0;
                                            audioService.setAutoStart(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                            }
                                            changed = 1;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                            changed = 1;
                                        }
                                        if (changed != 0) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                case 19:
                                    // Deletion goes to the bound cache service or, without one,
                                    // through a DELETE intent.
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.delete(selected.url);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", selected.url);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Track info: the item is remembered and the progress dialog shown;
                // onPrepareDialog for that dialog starts the actual lookup.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio23997_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own id and
            // onToolbarSwatchReady can find them as music_controls.
            stub.setInflatedId(-1);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only filled when still unset.
        if (appTitleId == -1) {
            appTitleId = ThemeColors.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A lookup still in progress counts as restoring track info, so the playlist load
                // below uses a zero age limit.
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When no load is in progress, expandable playlists are loaded from the saved file, with a
        // one-day age limit on a fresh start and 0 when track info is being restored. Other
        // playlists are built right here from the resource arrays and shown.
        if (!Audio23997_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio23997_track_types,
                    R.array.Audio23997_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio23997/playlist_234847_62321_23997";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio23997_track_files,
                        R.array.Audio23997_track_titles,
                        R.array.Audio23997_track_descriptions,
                        R.array.Audio23997_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playlistMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so no new one starts. Only a fresh start works out
            // whether the list is expandable, since a restore already read it from the bundle.
            // Expansion in progress brings back the refresh progress.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio23997_track_types,
                        R.array.Audio23997_track_files);
            }
            if (Audio23997_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColors to use the toolbar theme's primary colour until the real
        // swatch arrives.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so that applyTrackInfo and onSaveInstanceState can
                // reach its children. The dialog is built once and reused until removeDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling acts only while a lookup task is running: it interrupts the task,
                    // forgets the item, and removes the dialog so it is rebuilt next time.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (runningTask != null) {
                                runningTask.cancel(true);
                                runningTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. A progress start requested before
        // the menu existed is replayed now that the item is available.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its listener does not call back into a destroyed
        // activity.
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            // The list position is saved before expanding so refreshPlaylistView can scroll back
            // once the expanded list arrives.
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    // Sharing prefers the service's now-playing text when it is prepared and that
                    // text is not the no_track placeholder, and adds the URL for items that show
                    // it. Otherwise the local current item is described. With no text at all, the
                    // app display name is used.
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.showUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, ThemeColors.getDisplayName(this, appTitleId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                // Both shuffle entries report not handled, so the base class also receives these
                // items after the mode changes.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        // Items this activity did not handle are passed to the base class.
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means the list position and current track are stored before the
        // activity can be stopped or destroyed.
        saveListState();
        configChanging = false;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields while it is showing.
     */
    void applyTrackInfo() {
        // Each section's heading, divider and text appear only when that value is non-empty and
        // are removed with GONE otherwise. The title always appears, falling back to
        // track_has_no_title.
        if (this.showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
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
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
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
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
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
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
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
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position once the dialog has been laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio23997.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            applyTrackInfo();
        } else if (id == 3) {
            // Live streams are looked up with MetadataTask unless their URL is the last one that
            // gave no result, in which case the dialog opens at once with an empty result and so
            // shows the title and description only.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.url)) {
                        this.pendingItem = item;
                        MetadataTask task = new MetadataTask(new Audio23997_TrackInfoResultListener(this, item));
                        runningTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showShoutcastInfo(item, DialogResult.empty());
                    return;
                }
                this.pendingItem = item;
                // Other tracks are read for artist, album and year. Missing values become empty
                // strings; title and description come from the item.
                TrackInfoListener listener = new Audio23997_TrackInfoLoadedListener(this, item);
                // Asset tracks are opened from the APK under the playlist folder. For example,
                // folder "music" and url "a.mp3" give "music/a.mp3", and a null or empty folder
                // leaves the URL alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    runningTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        runningTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            // Show what we know about the track without its metadata
                            handler.post(new Audio23997_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other track is read from its URL by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                runningTask = streamTask;
                streamTask.execute(new String[]{item.url});
                return;
            }
            // With no item to look up, the progress dialog is removed with an error toast.
            if (handler != null) {
                handler.post(new Audio23997_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The radio items are checked from the saved modes each time the menu opens, so
                // they match changes made with the toolbar buttons.
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2
        // and 4.
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, and only a grant
                // proceeds. The pending fields are cleared afterwards in every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an expanded status runs the expansion
        // again, and a saved status reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio23997_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog before saving, so a rotation returns to
        // the same place in a long description.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is already under way. BIND_AUTO_CREATE creates the
        // service if needed, and onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cyrevik.kissass_anbya2.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.kissass_anbya2.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the idle controls until the service connection arrives.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless a save is already running.
        if (playlistExpandable && !Audio23997_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The connection is only undone if it completed; the receivers are then removed and the
        // view references dropped so the next start looks them up again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 is ignored. The foreground goes to applyControlColors, where -1 means
        // fall back to the theme colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // We use a broadcast receiver to observe notice from the SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // We use a broadcast receiver to observe events issued by the PlaylistManager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // startIt is worked out against the old local playlist, before the swap. It is 0 when
            // there is no service or the service is busy with a different list, and then the new
            // list is not handed to the service below.
            boolean loaded = "com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int startIt = 1;
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    startIt = 0;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio23997_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The saved preferences override whatever modes the loaded file held, before
                    // the list is synced, shown and saved back.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    // Reached only when the service existed above, so audioService is set here.
                    if (startIt != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdateControls();
                    updateControls();
                    isLoggingEnabled();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                    isAutoPlayEnabled();
                }
                return;
            }
            // No saved playlist could be used, so the lists are built again from the resources.
            if ("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist, so we ask the PlaylistManager to expand one
                expandPlaylist();
                return;
            }
            // Handled like a load, but without saving here, because the expand request already
            // asked the manager to save; the refresh progress is then hidden.
            if ("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    startIt = 0;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio23997_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (startIt != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                hideRefreshAction();
                return;
            }
            // Errors carry a status name, which valueOf rejects when it is not a PlaylistStatus.
            // Only an expansion error hides the refresh progress.
            if (!"com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    // We use a broadcast receiver to follow the state of the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // First make sure that this broadcast applies to what we're playing
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.STATE");
                intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlayerState name.
                // Preparing already shows the pause button and resets the time; Stopped clears the
                // title unless it is already no_track; Playing runs the full control refresh,
                // which restarts the progress loop; Paused starts the blink.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            shouldUpdateControls();
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Make sure we change the visual state of items in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isLoggingEnabled();
                return;
            }
            if ("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // An empty text shows no_track. A non-empty text is blanked when the player is
                // stopped and the title is not already no_track, matching the title cleared on
                // Stopped.
                String text = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED ends here with no change; only ERROR replaces the title with its
            // message, when there is one.
            if (!"com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyrevik.kissass_anbya2.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio23997 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the playlist and services directly, without a
            // lock or copy.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkPrefs.isCacheEnabled();
                boolean canDownload = NetworkPrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder from AudioItem.empty() is
                    // used as the current item.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached flag is cleared when caching is disabled or the file
                                // has gone. A DOWNLOADED entry without the flag gets it when the
                                // file exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed. A
                                // PLAYING or STREAMING mark on any other track is turned into
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is playing from this playlist gets STREAMING,
                            // PLAYING or PAUSED from the live player. A stopped player leaves its
                            // entry as it is.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached flags are reconciled with the
                    // files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
