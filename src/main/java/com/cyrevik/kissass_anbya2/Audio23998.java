/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with transport controls, a seek bar,
 * shuffle and repeat toggles and per-track context actions, and drives playback through
 * AudioService. The activity binds to that service in onStart and unbinds in onStop; while bound,
 * commands go out as service intents and the UI follows local broadcasts handled by
 * AudioServiceReceiver. The playlist is built directly from resource arrays or, when it is
 * expandable, requested from Audio23998_PlaylistManager, whose load, expand and save results
 * arrive as broadcasts at PlaylistManagerReceiver. Shuffle and repeat modes live in a private
 * preferences file and are pushed to both the local and the service playlist. Track-info dialogs,
 * ringtone setting with its permission round trips, and cache-state syncing complete it.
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

import com.cyrevik.kissass_anbya2.Playlist.AdvanceReason;
import com.cyrevik.kissass_anbya2.Playlist.LoadMode;
import com.cyrevik.kissass_anbya2.Playlist.PlaylistExpander;
import com.cyrevik.kissass_anbya2.Playlist.PlaylistMode;
import com.cyrevik.kissass_anbya2.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener of the control buttons in onCreate, and passes itself as
 * both the item-click and the context-menu listener when refreshAdapter builds the
 * TrackListAdapter.
 */
public class Audio23998 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {

    /**
     * Filled from the binder in playbackConnection and cleared only in onDestroy. Control paths
     * check it for null first, and isPlayingThisPlaylist also requires the service's playlist to
     * match the local one before prev, next or seek commands go to the service.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. The download, cancel, rewind and delete context actions
     * call it directly when it is set; download and delete otherwise fall back to starting
     * AudioCacheService with an intent, while cancel does nothing without it.
     */
    private AudioCacheService cacheService;
    /**
     * The list shown by the adapter. It is replaced when the playlist manager reports a loaded or
     * expanded list, and by the service's own instance when onServiceConnected finds both are the
     * same list, so the two then share one object.
     */
    private Playlist playlist;

    /**
     * Inflated in onCreateDialog for the track-info dialog; updateTrackInfoViews fills it and
     * onSaveInstanceState reads the position of its scroll view.
     */
    private View trackInfoView;
    /**
     * -1 means not yet set; onCreate replaces it with the theme accent colour, which the share
     * actions pass to ThemeColors.getDisplayName for their fallback text.
     */
    int defaultColor = -1;

    /**
     * Both tints start at the same value; applyColorTheme recomputes them, and the shuffle and
     * repeat icons switch between the two to show on and off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Also used by savePlaylistState to record the first fully visible row and by refreshAdapter
     * to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;

    protected RecyclerView recycler;

    /**
     * Registered with the local broadcast manager in onStart, then unregistered and nulled in
     * onStop; a null value is how onStart knows it must register again. The ringtone and playlist
     * receivers follow the same rule.
     */
    private AudioServiceReceiver audioReceiver;

    private CacheHandle cacheHandle;

    /**
     * Looked up in onCreate and again lazily in updatePlayPauseButtons; one of the two is visible
     * at a time.
     */
    private ImageButton playButton, pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cancelled and dropped in onStop, so its background loop ends at its next isCancelled check.
     */
    private CacheSyncTask cacheTask;
    /**
     * serviceBinding is set once bindService has been called and serviceBound once the connection
     * arrives; onStart binds only while both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread after
     * the current callback returns; onPrepareDialog and showTrackInfo use it to change dialogs
     * outside the prepare call.
     */
    private final Handler handler = new Handler();
    /**
     * Set true when a configuration-change instance is retained, and reset in onPause.
     */
    private boolean retaining;
    /**
     * Decides whether the options menu keeps its refresh item. It is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item whose expanded action view serves as the progress indicator while a
     * playlist expands; null when the menu is not built or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can expand the refresh item once it is created. Saved under
     * START_PROGRESS_WHEN_ACTION_READY.
     */
    private boolean progressPending;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand
     * rather than one built directly; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // this is effectively a local cache of this key preference
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These three codes name which sound to set. They are passed to requestPermissions unchanged,
     * and both requestSetSound and onRequestPermissionsResult switch on them to pick the
     * RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can recognise the return from that screen.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Reused by showToast, so a new message replaces the text of the current toast instead of
     * stacking another one.
     */
    private Toast toast = null;
    /**
     * Track whose information is being fetched. It is saved as a parcelable under
     * GETTING_TRACK_INFO, and onCreate treats a restored value as track info still in progress.
     */
    AudioItem pendingTrack;
    private static boolean loggingEnabled = true;

    /**
     * Private preferences file for the shuffle and repeat modes; the list position and player
     * state go to getPreferences, which is a separate file.
     */
    private static final String PREFS_NAME = "com.cyrevik.kissass_anbya2.AudioActivity";
    /**
     * Keys written by savePlaylistState; only the list index is read back here, in refreshAdapter.
     */
    private static final String INTENT_EXTRA_LIST_INDEX = "listIndex";
    private static final String INTENT_EXTRA_CURRENT_TRACK = "currentTrack";
    private static final String INTENT_EXTRA_PLAYER_STATE = "playerState";
    /**
     * Keys in PREFS_NAME that hold the enum names of the shuffle and repeat modes.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    /**
     * URL compared by isNewUrl when a live stream's info is requested; saved and restored under
     * LAST_BAD7_HTML. Being volatile, a write from another thread is seen by the UI thread.
     */
    volatile String lastUrl;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so the title
     * survives recreation and can be compared with the no_track string.
     */
    private String statusText;

    /**
     * Display rotation, read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent. It is consumed at most
     * once, by refreshAdapter or onServiceConnected, whichever first finds both the playlist and
     * the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first track; onCreate resets it to false and the auto-play paths clear
     * it after use.
     */
    private boolean autoPlayFirst;

    /**
     * Gates for the entries onCreateItemContextMenu adds and for the actions onContextItemSelected
     * carries out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Sound request and track held across the write-settings screen or the permission dialog; -1
     * means none is pending. requestSetSound, onActivityResult, onRequestPermissionsResult and the
     * dialog listeners reset both to -1 when the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    private boolean shareButtonVisible = true;// show share button?
    /**
     * Toolbar swatch colour last applied to the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Texts shown in the track-info dialog; showTrackInfo fills them and onSaveInstanceState keeps
     * them so a showing dialog can be rebuilt.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Saved scroll offset of the track-info dialog; prepareTrackInfoDialog resets it to 0 for a
     * new dialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be visible; both of its dismissal paths clear
     * it, and updateTrackInfoViews does nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * The running info or metadata task; cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by clearTrackInfo.
     */
    LoadTask currentTask;

    /**
     * Constant switches; the calls made elsewhere ignore what they return, so control flow does
     * not depend on them.
     */
    private static boolean shouldRefreshOnStateChange() {
        return true;
    }

    private static boolean isSeekDebugEnabled() {
        return false;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    private static boolean isCacheDebugEnabled() {
        return false;
    }

    /**
     * Tints the control icons and time texts. A color of -1 takes the primary colour of the
     * toolbar theme; if that theme attribute is absent, activeColor keeps its current value. Play,
     * pause, prev, next, the title and both times get activeColor, while the shuffle and repeat
     * indicators get inactiveColor.
     */
    private void applyColorTheme(int color) {
        ImageView image;
        TextView text;

        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
                activeColor = color;
            }
        } else
            activeColor = color;

        // Without a toolbar theme the indicators use the same tint as the other controls; with
        // one, the theme's secondary text colour for activeColor is used.
        inactiveColor = activeColor;

        int toolbar_theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.resolveTheme(this, toolbar_theme), activeColor);
        }

        // Each view is null-checked, so a layout that lacks one of these ids just skips that tint.
        image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The shuffle and repeat modes are read and written through this file only.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * True only when the service is bound, a local playlist exists and isSameAs says the service
     * holds the same list. Prev, next, seeking and the play/pause button state all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Prefixes the playlist's asset folder when one is set: folder music and file a.mp3 give
     * music/a.mp3, while a null or empty folder leaves the name unchanged. It needs a non-null
     * playlist.
     */
    private String getAssetFilenameWithPath(String filename) {
        String folder = playlist.folder;
        if (folder != null && folder.isEmpty() == false)
            filename = folder + "/" + filename;

        return filename;
    }

    /**
     * Lower-cases the literal and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners, and
     * afterwards only swaps in the current playlist. It then scrolls to the saved list position
     * and handles a pending auto-play request.
     */
    private void refreshAdapter() {
        if (recycler == null)
            return;

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            adapter = new TrackListAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio23998);
            recycler.setAdapter(adapter);
        } else
            ((TrackListAdapter)adapter).setPlaylist(playlist);

        // to start the recycler at the last place it was stopped
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index saved by savePlaylistState, or 0 when none was saved.
            int listIndex = prefs.getInt(INTENT_EXTRA_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both the playlist and the service; if either is missing, autoPlayTrack
        // stays set for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(
                        audioService.getPlaylist());

                // Auto-play only starts when the service is stopped, or is paused on a different
                // list. A paused session on this same list is left alone instead of restarted.
                if (audioService.isStopped() || (audioService.isPaused() == true
                        && sameList == false)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the launch request fires at most
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameList = playlist.isSameAs(
                        audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() == true
                        && sameList == false)) {
                    playTrack(0);
                }
            } else
                return;

            // Reached after either auto-play branch; when neither request is pending, the method
            // has already returned above.
            autoPlayFirst = false;

        }
    }

    /**
     * Loads the ad into the content ad container once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(
                this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager service to build the playlist from the four resource arrays. The
     * expander carries the current shuffle and repeat modes and this class name as id, and it is
     * parked as the manager's current playlist before the intent starts. The result comes back as
     * a PLAYLIST_EXPANDED or ERROR broadcast; meanwhile the refresh item shows progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio23998_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audio23998/playlist_234847_62321_23998";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio23998_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio23998_track_files);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio23998_track_titles);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio23998_track_descriptions);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio23998_track_types);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME",
                "Audio23998_playlist.json");
        // The manager is asked to save the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the largest age in milliseconds
     * the caller accepts. Success comes back as PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes the
     * receiver expand the list afresh.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent(
                "com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.action.LOAD",
                null, this, Audio23998_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio23998_playlist.json");
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list to save is handed over through the
     * manager's static current-playlist slot, which must happen before startService.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.action.SAVE",
                null, this, Audio23998_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio23998_playlist.json");
        Audio23998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when the activity comes back from the
        // background.
        if (playlistExpandable == false)
            return;

        AdManager.reset();

        // need to refresh - reload the original playlist or expand a new one
        PlaylistStatus status = Audio23998_PlaylistManager.readStatus(this);

        // An EXPANDED status triggers a new expansion, and a SAVED one a reload with a maximum age
        // of 1000 × 60 × 60 × 24 = 86,400,000 ms; any other status leaves the current list alone.
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED)
            loadPlaylist(1000 * 60 * 60 * 24/*24 hours*/);
    }

    /**
     * Builds the views, restores saved state and starts getting the playlist; binding to the
     * service and registering the receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio23998_activity_title);

        // The music controls come from a ViewStub that is inflated here at once with the
        // music_controls layout; if inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The layout is inflated only when setVisibility(VISIBLE) is called
            // or inflate() is invoked
            stub.setInflatedId(View.NO_ID);

            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // initialize UI components, set listeners
        playButton = (ImageButton) findViewById(R.id.play);
        // Each control button is optional and gets this activity as its click listener only when
        // present.
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler must exist: it is used without a null check here and in several handlers.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Filled only while unset, so the -1 sentinel keeps its meaning.
        if (defaultColor == -1)
            defaultColor = ThemeColors.getAccentColor(this);

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was showing or a fetch was pending;
        // loadPlaylist below is then asked for age 0 instead of 24 hours.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null)
                restoringTrackInfo = true;
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Puts back the title line before the service connects, so the last shown text stays
            // visible.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A negative or missing extra leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;

        // When the manager is idle, the activity decides here how to get the list.
        if (!Audio23998_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio23998_track_types,
                    R.array.Audio23998_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Worked case: a fresh start passes 86,400,000 ms, while a recreation with track
                // info showing or being fetched passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? 1000 * 60 * 60 * 24/*24 hours*/
                        : 0);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays with the
                // stored modes and shown straight away.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Audio23998/playlist_234847_62321_23998";
                PlaylistExpander newList = expander.fromResources(this,
                        R.array.Audio23998_track_files,
                        R.array.Audio23998_track_titles,
                        R.array.Audio23998_track_descriptions,
                        R.array.Audio23998_track_types);
                newList.loadMode = LoadMode.AUTOMATIC;
                newList.playlistMode = getShuffleMode();
                newList.repeatMode = getRepeatMode();
                newList.id = getClass().getName();
                playlist = newList.build();
                refreshAdapter();
            }
        } else {// it's loading or expanding
            // The manager is already busy, for example after a rotation during a load, and its
            // result will reach PlaylistManagerReceiver. A fresh instance recomputes the
            // expandable flag, while a restored one keeps its saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio23998_track_types,
                        R.array.Audio23998_track_files);
                needRefresh = playlistExpandable;
            }
            // Progress is shown only for an expansion in flight, not for a plain load.
            if (Audio23998_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(
                this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 derives the tint from the toolbar theme; onToolbarSwatchReady may apply another
        // colour later.
        applyColorTheme(-1);
    }

    /**
     * Cancels any running info task and drops the pending track and the service reference before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds the service and unregisters all three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // update the playlist to reflect any changes
            boolean saving = Audio23998_PlaylistManager.isSavingOrExpanding(this);
            if (!saving)
                savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next refreshControls or setTrackTitle looks the views up again after a
        // restart.
        titleView = null;
        seekBar = null;

        // Hiding also clears progressPending, so a stopped screen does not bring a spinner back.
        hideRefreshItem();
    }

    /**
     * Expands the refresh item's action view to show progress when the menu exists; otherwise it
     * records the request in progressPending so onCreateOptionsMenu can apply it.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else
            pending = true;

        progressPending = pending;
    }

    /**
     * Collapses the progress view, if any, and forgets a pending request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the track-info fields, the pending fetch and the menu-progress flags so onCreate can
     * rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);

        outState.putString(LAST_BAD7_HTML, lastUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read live only while the dialog is showing; otherwise no offset is
        // written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retaining = false;
    }

    /**
     * Looks the view up lazily, so calls made before it exists do nothing; setTotalTime follows
     * the same pattern.
     */
    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    /**
     * The share item is forced onto the action bar with its icon when shareButtonVisible is set
     * and removed otherwise. The refresh item is kept only for refreshable playlists, and a
     * progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                updateRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is about to show,
     * so the radio state follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistMode mode = getShuffleMode();

                int itemId;
                if (mode == PlaylistMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;

                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode rep = getRepeatMode();

                int itemId;
                switch(rep) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    // OFF, and any value not listed above, checks the off entry.
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // selected records whether this method consumed the item; anything left false is passed on
        // to the superclass.
        boolean selected = true;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                String msg;
                msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            // With a prepared service, the share text is listening_to formatted with the
            // now-playing text, unless that text is empty or equals no_track, then a space and the
            // item URL when the item allows showing it. Without a prepared service, the text comes
            // from the local current item.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0
                            && !trackText.equals(
                            getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.url;
                    }
                } else {
                    if (playlist == null || playlist.getCurrentIndex() == -1) {
                    } else {
                        shareText = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                // With nothing to share, it falls back to listening_to with the display name
                // ThemeColors returns for defaultColor.
                if (shareText.length() == 0) {
                    String displayName = ThemeColors.getDisplayName(this, defaultColor);
                    shareText = getString(R.string.listening_to, displayName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            // The scroll position is saved first, then the list is expanded anew.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Without a playlist the repeat entries are not consumed and go on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    selected = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    selected = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    selected = false;
                break;
            // The mode is applied, but selected stays false, so the item is also passed on to the
            // superclass handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                selected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                selected = false;
                break;
            // Stop is sent to the service only while it is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                selected = false;
                break;
        }

        return !selected ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public void onClick(View v) {
        // Routes the control buttons. Play and pause go to the service whenever it is bound; prev
        // and next go to it only while it plays this list, and otherwise just move the local
        // cursor and redraw the rows.
        if (v == null)
            return;

        int id = v.getId();

        Intent serviceIntent;
        // Play hands the local list to the service and starts it at the list's current index, or 0
        // without a list, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            // If the service is on another list, stepping moves only the local selection and
            // nothing starts playing.
            if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                        recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter =
                        recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            PlaylistMode mode = getShuffleMode();
            PlaylistMode newMode;
            String msg;
            if (mode == PlaylistMode.SEQUENTIAL) {
                newMode = PlaylistMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = PlaylistMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newMode, msg);
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each new mode.
            RepeatMode mode = getRepeatMode();
            String msg;
            switch (mode) {
                case OFF:
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK,  msg);
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS,  msg);
                    break;
                case ALL_TRACKS:
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF,  msg);
                    break;
            }
        }
    }

    /**
     * Reads the stored enum name and defaults to OFF when the key is missing; a stored ONE_TRACK,
     * for example, yields ONE_TRACK. The playlist and service fallbacks are reached only when the
     * preferences object is null, and a stored name that is not a constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode;
        if (prefs != null)
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        else
            mode = null;

        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rule for shuffle, with SEQUENTIAL as the default.
     */
    private PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        PlaylistMode mode;
        if (prefs != null)
            mode = PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        else
            mode = null;

        if (mode == null) {
            if (playlist != null)
                return playlist.playlistMode;
            if (audioService != null)
                return audioService.getPlaylistMode();
            mode = PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Redraws both indicator icons from the stored modes.
     */
    private void updateRepeatAndShuffle() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, stores the mode with a
     * synchronous commit and shows the message when one is given; the menu passes null, so it
     * shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // set the icon
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the mode to the local list, shuffling it when shuffle is turned on, then to the
     * service's list, and updates the icon, the stored mode and the toast. Switching to SEQUENTIAL
     * only sets the mode; no earlier order is restored here.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null) {
            audioPlaylist.playlistMode = mode;

            // the service playlist is shuffled only if it differs from the
            // local playlist
            boolean needsOwnShuffle = playlist != null ?
                    !audioPlaylist.sharesOrderWith(playlist)
                    : true;
            // With no local list, needsOwnShuffle is true, so the service list is shuffled on its
            // own.
            if (mode == PlaylistMode.SHUFFLE && needsOwnShuffle) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Builds the listening_to text for an item. A track without a title uses its URL; one with a
     * title adds album, artist and year in brackets in that order, skipping the empty ones, then
     * appends the URL when showUrl allows it. Example: title Song, artist Band, year 1999 and no
     * album give Song (Band, 1999). A null item gives listening_to with an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String playlistText = "";

        if (item != null) {
            String trackText = item.title;
            // For an untitled track the URL alone is used, with no brackets and no second copy of
            // the URL.
            if (trackText == null || trackText.length() == 0) {
                trackText = item.url;
                if (trackText != null && trackText.length() > 0)
                    playlistText = item.url;
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String albumYear = "";

                if (hasAlbum || hasArtist || hasYear) {
                    albumYear = trackText + " (";

                    if (hasAlbum) {
                        albumYear += album;
                        if (hasArtist)
                            albumYear += ", " + artist;
                        if (hasYear)
                            albumYear += ", " + year;
                    } else {
                        if (hasArtist) {
                            albumYear += artist;
                            if (hasYear)
                                albumYear += ", " + year;
                        } else if (hasYear)
                            albumYear += year;
                    }
                    albumYear += ")";

                    trackText = albumYear;
                }

                if (item.showUrl()) {
                    // A space separates the URL from any text before it.
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += item.url;
                }

                playlistText = trackText;
            }
        }

        return getString(R.string.listening_to, playlistText);
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // On connect, marks the service bound, refreshes the controls, starts blinking for a
            // paused session of this list, reconciles the two playlists and runs any pending
            // auto-play, then redraws the mode icons.
            audioService = (AudioService)
                    ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshControls();
            isSeekDebugEnabled();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            // An empty service gets the local list without auto-start; when the service already
            // holds the same list, the activity adopts the service's instance so both share state,
            // and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // this will update the favorite icon
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    isCacheDebugEnabled();
                    TrackListAdapter adapter =
                            (TrackListAdapter)recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                isCacheDebugEnabled();

                // Same rule as refreshAdapter: playback starts only if the service is stopped or
                // paused on another list, and the request is cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() == true
                            && playlist.isSameAs(audioService.getPlaylist()) == false))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Runs last, after the playlists are reconciled.
            updateRepeatAndShuffle();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Keeps the cache service, asks it to preload audio_cache.dat and makes
            // Audio23998_cache.dat current; on disconnect the bound flag and the cache handle are
            // dropped.
            cacheService = (AudioCacheService)
                    ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.preloadFile("audio_cache.dat");
            cacheService.setCurrent("Audio23998_cache.dat");
            isCacheDebugEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
            isCacheDebugEnabled();
        }
    };

    /**
     * Polls the service position once a second while it plays: sets the seek bar and time text,
     * then reposts itself on the seek bar. The chain ends once playback stops or the seek bar is
     * null, as after onStop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String time;

                    // A position of -1 is passed to the seek bar as it is, and the time text shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    if (audioService.isPlaying()) {
                        // Repeat every 1 seconds.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                    return;
                }
                isSeekDebugEnabled();
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, marking a paused session; the
     * timing lies in BlinkController.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        int v = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                        currentTimeView.setVisibility(v);
                        blinkVisible = !blinkVisible;
                    }
                }});

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops only when the time view is known, and then leaves it visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only while the service plays this list; in every other case play
     * shows instead, so one of the two is visible at a time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = false;

        if (isPlaying && isPlayingThisPlaylist())
            active = true;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (active)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the inactive tint, SHUFFLE keeps the
     * drawable and uses the active tint, and any other value resets, tints inactive and returns
     * early.
     */
    private void updateShuffleIcon(PlaylistMode mode) {
        ImageButton button =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    color = inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each mode picks a drawable and a tint: OFF gets the plain repeat icon in the inactive tint,
     * ONE_TRACK the repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the
     * active tint. For those three, the SRC_IN filter set after the switch is the tint that
     * remains.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView button =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    color = inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String msg) {
        // Ignores null or empty text; the first call creates the shared toast.
        if (msg == null || msg.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null)
            return;

        toast.setText(msg);
        toast.show();
    }

    /**
     * True only for a non-null URL that differs from lastUrl: with lastUrl a, url b returns true,
     * while url a or null returns false. It does not update lastUrl.
     */
    private boolean isNewUrl(String url) {
        return (url != null && url.equals(lastUrl) == false);
    }

    /**
     * A cached file counts only when the cache service is bound, the name is non-empty and a file
     * exists at the path the service builds from that name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * Sets the seek bar back to 0 and the time text to 0:00, looking the seek bar up first if
     * onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    // brings the service playlist in line with a newly loaded or expanded one
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing while unbound or without a new list.
        if (audioService == null || newList == null)
            return;

        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.checkConsistency();
            // When the service list does not equal the activity's playlist field, the new list is
            // applied only if isSameAs says it is the service's list. The service's current track
            // is then found in it, first by item and then by URL, so the playing position carries
            // over.
            if (!current.equalsPlaylist(playlist)) {
                if (!current.isSameAs(newList))
                    return;

                int index = current.getCurrentIndex();
                // The service's own index is kept only if the item at it is the one the service is
                // playing. Example: index 3 holds another item, so the new list is searched; if
                // neither search finds it, the index is -1 and no index is set.
                if (index == -1 || !AudioItem.areSame(current.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newList.indexOf(currentItem);
                        if (index == -1)
                            index = newList.indexOf(currentItem.url);
                    } else
                        index = -1;
                }
                if (newList.isValidIndex(index))
                    newList.setCurrentIndex(index);
            }
            // Copies the service's player state onto the list before handing the list over.
            newList.playerState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. The track-info dialog clears showingTrackInfo on OK or
        // cancel so it is not restored after recreation; cancelling the progress dialog stops the
        // fetch and removes the dialog, so the next showDialog builds it afresh.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog d = new ProgressDialog(this);
                String text = getString(R.string.getting_track_info);
                d.setMessage(text);
                d.setIndeterminate(true);
                d.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Acts only while a task runs, so a cancel that comes after
                                // clearTrackInfo changes nothing.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                return d;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the track-info view from the trackInfo* fields; called while dialog 2 is prepared.
     */
    void updateTrackInfoViews() {
        // Nothing is filled until the dialog is marked showing and its view is inflated.
        if (!showingTrackInfo || trackInfoView == null)
            return;

        TextView titleTextView = (TextView)trackInfoView
                .findViewById(R.id.title_text);
        if (titleTextView != null) {
            String title = null;
            // An empty title shows the track_has_no_title text.
            if (trackTitle == null || trackTitle.length() == 0) {
                title = getString(R.string.track_has_no_title);
            } else
                title = trackTitle;

            titleTextView.setText(title);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each field follows the same rule: when it is empty, its heading, divider line and text
        // are hidden, and otherwise all three show. An empty trackArtist, for example, hides the
        // whole artist block.
        if (trackArtist == null || trackArtist.length() == 0) {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        } else {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackArtist);
                text.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum == null || trackAlbum.length() == 0) {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        } else {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackAlbum);
                text.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackYear == null || trackYear.length() == 0) {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        } else {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackYear);
                text.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast == null || trackShoutcast.length() == 0) {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        } else {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackShoutcast);
                text.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackDescription == null || trackDescription.length() == 0) {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        } else {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackDescription);
                text.setVisibility(View.VISIBLE);
                final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                // The saved scroll offset is applied in a posted runnable so it runs after the
                // dialog lays out; it is restored only when a description is shown.
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        // For the track-info dialog, fills its views. For the progress dialog, starts the fetch
        // that fits the pending track: a metadata task for a new live-stream URL, an asset task
        // for an asset, and a stream task otherwise. Each task is kept in currentTask so it can be
        // cancelled.
        super.onPrepareDialog(id, d);

        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem track = pendingTrack;
            // Nothing to fetch. The dialog is removed and the error toast shown in a posted
            // runnable, so they run after this prepare call returns.
            if (track == null) {
                if (handler != null)
                    handler.post(new Audio23998_TrackInfoErrorRunnable(this));
                return;
            }

            // A live stream whose URL equals lastUrl is shown straight away with
            // DialogResult.empty(), with no new fetch.
            if (track.type.isLiveStream()) {
                if (isNewUrl(track.url)) {
                    pendingTrack = track;
                    final MetadataTask.ResultListener taskListener = new Audio23998_TrackInfoResultListener(this, track);

                    MetadataTask task = new MetadataTask(taskListener);
                    currentTask = task;
                    task.execute(new String[] {track.url});
                } else {
                    showTrackInfo(track, DialogResult.empty());
                }
                return;
            }

            pendingTrack = track;
            final TrackInfoListener taskListener = new Audio23998_TrackInfoLoadedListener(this, track);

            // Assets are opened through the asset manager with the playlist folder prefix and
            // handed to the task as a file descriptor.
            if (track.isAsset()) {
                AssetInfoTask task;
                task = new AssetInfoTask(taskListener);

                currentTask = task;

                try {
                    String file = getAssetFilenameWithPath(track.url);
                    AssetFileDescriptor afd = getAssets().openFd(file);
                    task.execute(new AssetFileDescriptor[] {afd});
                } catch (IOException e) {
                    // If the asset cannot be opened, the fetch state is cleared and the track info
                    // is shown through a posted runnable instead.
                    e.printStackTrace();
                    currentTask = null;
                    pendingTrack = null;
                    if (handler != null) {
                        handler.post(new Audio23998_ShowTrackInfoRunnable(this, track));
                    }
                }
                return;
            }

            // Any other track is read from its URL.
            StreamInfoTask task = new StreamInfoTask(taskListener);
            currentTask = task;
            task.execute(new String[] {track.url});
        }
    }

    private void setTrackTitle(String trackName) {
        // Records the text in statusText first, so it is kept even when the title view is not
        // found.
        statusText = trackName;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackName);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Adds the per-track entries. The group id names the action and the item id carries the
        // track index, so onContextItemSelected needs no other state: for track 5 the ringtone
        // entry is group 1, id 5. The ringtone entry also needs a phone radio.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the action from the group id and the track from the item id. Sound entries go
        // through the write-settings check, share builds a text intent, and groups 11 to 19 cover
        // cache and playback actions; unknown groups go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Group 6 opens the progress dialog, whose prepare step starts the info fetch for
        // pendingTrack.
        if (item.getGroupId() == 6) {// track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrack = track;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        switch (item.getGroupId()) {
            case 1: // ringtone
                // set the ringtone to the requested track
                if (ringtoneEnabled) {
                    // On API 23 and later the app must be allowed to write system settings first;
                    // otherwise the request waits in the pending fields while the user is asked.
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_RINGTONE_PERMISSION,
                                trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE_PERMISSION,
                                trackIndex);
                    }
                }
                break;
            case 2: // notification ringtone
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_NOTIFICATION_SOUND_PERMISSION,
                                trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND_PERMISSION,
                                trackIndex);
                    }
                }
                break;
            case 3: // alarm ringtone
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_ALARM_SOUND_PERMISSION,
                                trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_SOUND_PERMISSION,
                                trackIndex);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String shareText;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // formatNowPlaying wraps its text in listening_to, and the
                            // display-name fallback covers an empty result.
                            shareText = formatNowPlaying(track);
                            if (shareText.length() == 0) {
                                String displayName = ThemeColors.getDisplayName(this, defaultColor);
                                shareText = getString(R.string.listening_to, displayName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            String msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Download and play: builds a play intent for the track with playlist details and a
            // pending load intent, wraps it in a PendingIntent and hands that to the download, so
            // playback can start once the file is fetched.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Request codes come from IdGenerator.next(), so PendingIntents built from
                        // equal intents are kept apart as long as the codes differ.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.cyrevik.kissass_anbya2.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                        if (list != null)
                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_ID", list.localBroadcast);
                        playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio23998_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TITLE", title);
                        Intent loadIntent = Audio23998_PlaylistManager.createLoadIntent(this,
                                "Audio23998_playlist.json");
                        playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent no download starts, and the event still counts
                        // as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the request directly; otherwise an AUTOPLAY
                        // download intent starts AudioCacheService.
                        if (cacheService != null) {
                            cacheService.download(track.url, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Plain download: a direct call when the cache service is bound, otherwise a service
            // intent with AUTOPLAY false.
            case 12: // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", track.url);
                        downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                        cacheService.cancelDownload(track.url);
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15: // play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the selected track is the current one of the list the
            // service is playing.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // Rewind: the playing track is seeked to 0 and its saved cache progress reset; for any
            // other track only the cache progress is reset, which needs the cache service. Rows
            // are redrawn only if something changed.
            case 18: // rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy, directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19: // delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.delete(track.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", track.url);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Records the pending sound request and asks for confirmation. OK opens the system
        // write-settings screen for this package, whose return reaches onActivityResult; Cancel or
        // dismissal clears the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(
                R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ask the user for permission. If they reply yes, call
                        // requestSetSound again. It'll recheck the permission
                        // and finish the process.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:com.cyrevik.kissass_anbya2"));
                        startActivityForResult(
                                intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }};
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

            showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Back from the write-settings screen: if the permission is now granted, the stored sound
        // request resumes through requestSetSound; otherwise it is dropped.
        switch(requestCode) {
            case REQUEST_ACTION_MANAGE_WRITE_SETTINGS:
                // test whether the permission was granted
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestSetSound(int requestCode, int trackIndex) {
        // Needs external storage write permission before setting a sound. Without it, a rationale
        // dialog or the system request runs, both using the sound's request code so
        // onRequestPermissionsResult can finish the job; with it, setItemAsSound runs at once and
        // the pending request is cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(
                        R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, set at the top of this method, as the
                                // permission request code.
                                ActivityCompat.requestPermissions(
                                        Audio23998.this,
                                        new String[] {Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }};

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission
                            .WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings grant, so the answer is true.
        boolean canDoIt = true;

        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.M)
            canDoIt = android.provider.Settings.System.canWrite(this);

        return canDoIt;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code picks the sound type and pendingTrackIndex the track, both stored when
        // the request began; the pending values are cleared afterwards in every case.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setItemAsSound(int trackIndex, int type) {
        // Hands the track to SetRingtoneService with its folder and type after checking that
        // external storage is mounted, a playlist and a valid track exist, the track is not a live
        // stream and, for ringtones, that the device has a phone radio. Each failed check shows
        // its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String msg = getString(
                                R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneService = hasPhoneService();
                        if (hasPhoneService == false &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            String msg = getString(
                                    R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(
                                    "com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int resId;

        // Maps a RingtoneManager type to its display string; every caller here passes one of the
        // three types, and any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored; otherwise the tapped track plays.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static final String FROM_NOTIFICATION = "fromNotification";

    private void savePlaylistState() {
        // Stores the first fully visible row, or 0 when none is fully visible, plus the player
        // state and current index when a playlist exists; refreshAdapter reads the row back.
        if (this.layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(INTENT_EXTRA_LIST_INDEX, listIndex);

                if (playlist != null) {
                    String state = playlist.playerState.name();
                    editor.putString(INTENT_EXTRA_PLAYER_STATE, state);
                    editor.putInt(INTENT_EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Registered in onStart for the manager's five broadcasts and unregistered in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED: sameList is worked out before the local list is replaced, so it
            // compares the service's list with the old one, and it is also true when the service
            // has no list. The stored modes override those in the loaded list, which is then
            // synced to the service, shown and saved back to file.
            if ("com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // this will update the UI, base on whether we're playing from
                // this same list.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getShuffleMode();
                Playlist list = Audio23998_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateRepeatAndShuffle();
                    savePlaylistToFile();
                    // When the service was on the old list or had none, it now gets the new
                    // instance.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldRefreshOnStateChange();
                    refreshControls();
                    isSeekDebugEnabled();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                    isCacheDebugEnabled();
                }
            } else if ("com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // load failed, so expand the playlist
                expandPlaylist();
            } else if ("com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // this will update the UI, base on whether we're playing this
                // playlist
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // PLAYLIST_EXPANDED follows the same steps without saving, since the expand
                // request already asked the manager to save, and then hides the progress item.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();
                Playlist list = Audio23998_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateRepeatAndShuffle();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheDebugEnabled();
                }
                hideRefreshItem();
            } else if ("com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // Only an expansion error changes the UI, by hiding the progress item; a
                    // status name that is not a PlaylistStatus constant makes valueOf throw.
                    switch (PlaylistStatus.valueOf(error)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheDebugEnabled();
        }
    }

    private boolean hasPhoneService() {
        // Without a TelephonyManager the device is taken to have phone service; PHONE_TYPE_NONE
        // means it has none.
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? true
                : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void refreshControls() {
        // Resets the controls to an idle state unless the service plays this list; otherwise it
        // enables seeking, shows duration, position and title from a prepared service, starts the
        // progress ticker while playing and installs the seek listener.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // this will update the UI, base on whether we're playing this playlist
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter =
                    recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        } else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the title view is not yet known,
                // no title is recorded, or it reads no_track, so text set by a broadcast is kept.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00.
                time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(time);
                if (audioService.isPlaying()) {
                    // Repeat every 1 seconds.
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // Only user drags seek. The list check is repeated at drag time
                            // because the service may have moved to another list since the
                            // listener was set, and the time text follows the drag either way
                            // while the service is bound.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTime(
                                            TimeFormatter.format(progress));
                                }
                            }
                        }
                    });

            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio23998_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, so the controls background stays as it is; the text colour
        // still goes to applyColorTheme, where -1 derives the tint from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Follows service broadcasts only while the service plays this list; all others are
            // ignored.
            if (isPlayingThisPlaylist() == false)
                return;

            if ("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlayerState name; valueOf throws on a null or
                // unknown value.
                AudioService.PlayerState state = AudioService.PlayerState
                        .valueOf(intent.getStringExtra(
                                "com.cyrevik.kissass_anbya2.extra.STATE"));
                intent.getIntExtra(
                        "com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the progress and clears the title to an empty string,
                        // unless it is unset or already reads no_track.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null || statusText.equals(
                                getString(R.string.no_track)))
                            break;

                        setTrackTitle("");
                        break;
                    case Playing:
                        shouldRefreshOnStateChange();
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter =
                        recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra(
                            "com.cyrevik.kissass_anbya2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else
                    isSeekDebugEnabled();
            } else if ("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                shouldShowNowPlayingText();
                String text = intent.getStringExtra(
                        "com.cyrevik.kissass_anbya2.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is stopped and a real title is
                // shown, the new text is replaced by an empty string.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyrevik.kissass_anbya2.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void playTrack(int index) {
        // Sets the local current index first, then gets the item through the adapter; with no
        // adapter or no item nothing is sent. The service gets this list and a play intent for the
        // index; when unbound, the same intent is used to bind, and when bound the controls
        // refresh now.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            // tell the playback service to play the selected track
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", index);
            startService(intent);
            // Makes setTrackTitle look the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    @Override
    protected void onStart() {
        // Refreshes the cached player type, binds to the service unless it is bound or binding,
        // and registers each receiver once. refreshControls runs now with whatever service
        // reference exists, and again from onServiceConnected.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // if we haven't started the service yet and it's not bound by
            // another activity, then bind it so we can communicate with it
            // directly
            Intent bindIntent = new Intent(
                    "com.cyrevik.kissass_anbya2.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED");
            audioFilter
                    .addAction("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter
                    .addAction("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED");
            audioFilter
                    .addAction("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED");
            audioFilter
                    .addAction("com.cyrevik.kissass_anbya2.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshControls();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    void showTrackInfo(final AudioItem track, final DialogResult info) {
        // Clears the fetch state at once, then posts the UI work: the progress dialog is removed
        // and the track-info fields are filled from the track and the result before the dialog
        // shows. showingTrackInfo must be set before showDialog, since onPrepareDialog calls
        // updateTrackInfoViews, which returns early while it is false.
        clearTrackInfo();
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcastText = "";
                    if (info != null && info != DialogResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line: track Station with
                        // song Live gives Station, two line separators, then Live.
                        trackTitle = info.getSongTitle().length() > 0
                                ? track.title + newline + newline + info.getSongTitle()
                                : track.title;
                        StringBuilder builder = new StringBuilder();
                        // online is numeric, and any non-zero value reads as online; the following
                        // lines format the listener counts and the bitrate.
                        builder.append(info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        builder.append(newline);
                        builder.append(getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        builder.append(newline);
                        builder.append(getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners));
                        builder.append(newline);
                        builder.append(getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners));
                        builder.append(newline);
                        builder.append(getString(
                                R.string.metadata_bitrate, info.bitrate));
                        shoutcastText = builder.toString();
                    } else {
                        trackTitle = track.title;
                    }

                    trackShoutcast = shoutcastText;
                    // Only the title, stream data and description come from here; artist, album
                    // and year are blanked, so their sections are hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(track.url);
                }
            });
    }

    /**
     * Ends the fetch state: the running task and the pending track are dropped.
     */
    void clearTrackInfo() {
        currentTask = null;
        pendingTrack = null;
    }

    /**
     * A newly shown track-info dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // updates the cache state of every track in the playlist
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground and onPostExecute use it without a
         * check.
         */
        Audio23998 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread, reconciling each track's cache entry with the files on
            // disk and with the service state. It returns whether any entry changed and stops
            // early once cancelled.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkPrefs.isCacheEnabled();
                boolean downloadAllowed = NetworkPrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item is compared only when it plays the same list;
                    // otherwise AudioItem.empty() is compared in its place.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.url;
                        boolean isCurrent = track.isSameAs(currentItem);
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem cached = activity.cacheService.getItem(uri);
                            // A flagged entry whose file is gone, or whose storage is off, loses
                            // the flag; a DOWNLOADED entry without the flag gains it if the file
                            // exists and falls back to NONE if not.
                            if (cached.cached) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cached.fileName))) {
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cached.fileName))
                                    activity.cacheService.setFlag(uri, true);
                                else
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = cached.state;
                            // Queued entries start downloading when downloads are allowed and the
                            // track is cacheable and not live; a PLAYING or STREAMING entry that
                            // is not the current track is set to STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() && !track.type.isLiveStream())
                                    activity.cacheService.download(track.url);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !isCurrent)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged while stopped.
                        if (sameList && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setState(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the service only the flag and file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.url;
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem cached = activity.cacheService.getItem(uri);
                            if (cached.cached) {
                                if (storageAvailable && activity.isCachedFileAvailable(cached.fileName))
                                    continue;
                                activity.cacheService.setFlag(uri, false);
                            } else {
                                if (cached.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (storageAvailable && activity.isCachedFileAvailable(cached.fileName))
                                    activity.cacheService.setFlag(uri, true);
                                else
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // On the UI thread, redraws the rows only if the task finished without being cancelled
            // and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
