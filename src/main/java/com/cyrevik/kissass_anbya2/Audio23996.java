/*
 * Shows a playable list of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * lets the user start, download, cache, share or set a track as a phone sound from a context menu.
 * Playback runs in a bound AudioService, and the activity and the service share one Playlist
 * object whenever they hold the same list. State comes back over local broadcasts handled by
 * AudioServiceReceiver and PlaylistManagerReceiver. An expandable playlist is loaded, expanded and
 * saved as a JSON file by Audio23996_PlaylistManager; a fixed playlist is built straight from
 * resource arrays. onStart binds the service and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so the two must stay paired.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.AdapterView;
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
 * URL audio file list output activity.
 */
public class Audio23996 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.ItemClickListener,
    TrackListAdapter.ContextMenuListener {

    private static boolean featureEnabled = true;

    /**
     * Controller for dealing with hierarchal parents.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    /**
     * @see AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent list comes from a string-array resource on every call, so which screens count
        // as parents is set in resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @see AndromoActivity#isParentReachable
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by all instances of this activity, passing the
        // fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    /**
     * @see AndromoActivity#getHandleCustomWindowColor
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // Constant false; the control colors are applied by applyThemeColors and
        // onToolbarSwatchReady in this class instead.
        return false;
    }

    /**
     * @see AndromoActivity#isToolbarEnabled
     */
    @Override
    protected boolean isToolbarEnabled () {
        // Constant true, so the toolbar is enabled whatever the intent or saved state.
        return true;
    }
    
    /**
     * @see AndromoActivity#isDetailActivity
     */
    @Override
    protected boolean isDetailActivity() {
        // Constant false: this screen is the track list itself, not a detail screen opened from
        // one.
        return false;
    }

    /**
     * The background color swatch
     */
    private int swatchColor;

    /**
     * The accent color
     */
    int accentColor = -1;

    /**
     * The controls color
     */
    private int primaryColor = -536870913;

    /**
     * The shuffle/repeat indicator color
     */
    private int secondaryColor = -536870913;

    /**
     * The permission request to be handled when it is granted.
     */
    private int pendingPermissionRequest = -1;

    /**
     * The track index to be used when permission is granted.
     */
    private int pendingTrackIndex = -1;

    /**
     * The player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Returns the event prefix to be used for analytics, based on the audio type.
     * 
     * @return Event prefix.
     */
    private static String getEventPrefix() {

        // The literal is lowercased before the suffix is added, so the result is always
        // "audio_event".
        return "Audio".toLowerCase() + "_event";

    }

    /**
     * @see AndromoActivity#getActivityTitleForAnalytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {

        // The title comes from the same string resource that onCreate sets on the toolbar, so
        // analytics and screen title stay in step.
        return getString(R.string.Audio23996_activity_title);

    }

    /**
     * @see AndromoActivity#getActivityTypeForAnalytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {

        // Fixed type label, independent of the playlist content.
        return "Audio";

    }

    /**
     * The playlist being managed by this activity.
     */
    private Playlist playlist;

    /**
     * The list view used to display songs in the current playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so that savePlaylistState can read the first fully visible row and refreshList can
     * scroll back to it; it is created once in onCreate.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The seek bar for navigating the current file.
     */
    private SeekBar seekBar;

    /**
     * The text view for current track playing time.
     */
    private TextView currentTimeView;

    /**
     * The text view for total time of current file.
     */
    private TextView totalTimeView;

    /**
     * The text view for track metadata
     */
    private TextView trackTitleView;

    /**
     * The button to start playing.
     */
    private ImageButton playButton;

    /**
     * The button to pause playing.
     */
    private ImageButton pauseButton;

    /**
     * The audio service.
     */
    private AudioService audioService;

    /**
     * The audio service receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * The set ringtone receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The playlist manager receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Whether bound to the cache service
     */
    private boolean cacheBound;

    /**
     * The cache handle, cleared when the cache service disconnects.
     */
    private CacheHandle cacheHandle;

    /**
     * Connection for managing the cache service state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Runs on the main thread once the cache service is bound and takes the service object out
        // of its binder.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            audioCacheService = (AudioCacheService) (((ServiceBinder) service).serviceReference.get());
            // cacheBound only records the binding; CacheSyncTask and the context menu actions test
            // audioCacheService for null instead.
            cacheBound = true;

            // The shared cache file is preloaded before this activity's own cache file is made
            // current, and the calls keep that order.
            audioCacheService.preloadFile("audio_cache.dat");
            audioCacheService.setCurrent("Audio23996_cache.dat");

        }

        // Called when the cache service process goes away unexpectedly, not on a normal unbind.
        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // Only the flag and the handle are reset here; the audioCacheService reference keeps
            // its last value.
            cacheBound = false;
            // The handle belongs to the live connection, so it is dropped together with it.
            cacheHandle = null;

        }

    };

    /**
     * The cache sync task.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The background task which ensures that cache items agree with the network status and the
     * current preferences.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The parent activity.
         */
        Audio23996 activity;

        /**
         * {@inheritDoc}
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {

            // Set whenever a pass changes a cache flag or state, so onPostExecute refreshes the
            // list once at the end rather than once per track.
            boolean listNeedsUpdating = false;

            // Both the playlist and the cache service are needed to reconcile anything; without
            // either the pass returns false and the list is left as it is.
            if ((null != activity.playlist) && (null != activity.audioCacheService)) {

                AudioItem currentAudioItem;

                // Both preferences are read once per pass, so a change made while the loop runs
                // takes effect only on the next pass.
                boolean cachePreference = NetworkPrefs.isCacheEnabled();
                boolean downloadAllowed = NetworkPrefs.isDownloadAllowed();

                // With the playback service bound, the pass also marks the current track as
                // playing, streaming or paused; the else branch only reconciles cache flags.
                if (null != activity.audioService) {

                    // isCurrent is true only when the service holds this same playlist, so
                    // playback states from another list are never copied onto these rows.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used as the
                    // comparison item; the later isCurrent && isCurrentI test is false anyway
                    // because isCurrent is false.
                    currentAudioItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();

                    // isCancelled is checked before every track, so the cancel(true) issued in
                    // onStop ends the pass between two tracks rather than after the whole list.
                    for (int trackNdx = 0; (trackNdx < trackCount) && (!isCancelled()); ++trackNdx) {

                        AudioItem audioItemI = activity.playlist.getItem(trackNdx);

                        // Null items in the playlist are skipped without touching the cache.
                        if (null != audioItemI) {

                            String urlI = audioItemI.url;
                            boolean isCurrentI = audioItemI.isSameAs(currentAudioItem);

                            // Only URLs the cache service already has entries for are reconciled;
                            // tracks never downloaded are left alone here.
                            if (activity.audioCacheService.hasEntry(urlI)) {

                                CacheItem cacheItemI = activity.audioCacheService.getItem(urlI);

                                // An entry flagged as cached is checked against the current
                                // preference and the file on disk.
                                if (cacheItemI.cached) {

                                    // The flag is cleared if caching is off, the entry has no file
                                    // name, or the file is gone. For example, with caching turned
                                    // off in preferences a cached track loses its flag even though
                                    // its file still exists.
                                    if (!cachePreference || (null == activity.audioCacheService)
                                        || (null == cacheItemI.fileName) || (0 >= cacheItemI.fileName.length())
                                        || !new File(
                                        activity.audioCacheService.getCacheFilePath(cacheItemI.fileName)).exists()) {

                                        // Removed from cache.

                                        activity.audioCacheService.setFlag(urlI, false);
                                        // A cleared flag changes how the row is drawn, so the list
                                        // needs a refresh.
                                        listNeedsUpdating = true;

                                    }

                                }

                                else if (cacheItemI.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A DOWNLOADED entry without the cached flag is flagged again
                                    // only if caching is on and its file is still present;
                                    // otherwise its state drops to NONE.
                                    if (cachePreference && (null != activity.audioCacheService)
                                        && (null != cacheItemI.fileName)
                                        && (0 < cacheItemI.fileName.length())
                                        && new File(
                                        activity.audioCacheService.getCacheFilePath(cacheItemI.fileName)).exists()) {

                                        // Restored to cache.

                                        activity.audioCacheService.setFlag(urlI, true);

                                    }

                                    else {

                                        // Deleted from cache.

                                        activity.audioCacheService
                                            .setState(urlI, CacheItem.CacheState.NONE);

                                    }

                                    // Both outcomes change the row, so the list is marked for
                                    // refresh in either case.
                                    listNeedsUpdating = true;

                                }

                                // The state is read from the CacheItem fetched above, after the
                                // flag and state updates of this iteration.
                                CacheItem.CacheState cacheItemIState = cacheItemI.state;

                                // With downloads allowed, a QUEUED entry gets its download requested
                                // again on each pass. Live streams and items that cannot be
                                // downloaded are never queued.
                                if (downloadAllowed && (cacheItemIState == CacheItem.CacheState.QUEUED)) {

                                    // Only items that can be cached and are not live streams get a
                                    // download request, so a queued live stream stays queued.
                                    if (audioItemI.isCacheable() && !audioItemI.type.isLiveStream()) {

                                        activity.audioCacheService.download(audioItemI.url);

                                    }

                                }

                                else if (((cacheItemIState == CacheItem.CacheState.PLAYING)
                                    || (cacheItemIState == CacheItem.CacheState.STREAMING))
                                    && (!isCurrent || !isCurrentI)) {

                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track in this playlist is set to STOPPED,
                                    // leaving at most the current row marked as active.
                                    activity.audioCacheService
                                        .setState(urlI, CacheItem.CacheState.STOPPED);

                                    // The state change alters the row, so the list is refreshed
                                    // after the pass.
                                    listNeedsUpdating = true;

                                }

                            }

                            // For the service's current track the cache state mirrors the player:
                            // playing and streaming gives STREAMING, playing otherwise gives
                            // PLAYING, and paused gives PAUSED. A stopped player leaves the state
                            // unchanged.
                            if (isCurrent && isCurrentI) {

                                // isPlaying is tested before isStreaming, so a stream that is
                                // paused falls through to the PAUSED branch.
                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        activity.audioCacheService
                                            .setState(urlI, CacheItem.CacheState.STREAMING);

                                    }

                                    else {

                                        activity.audioCacheService
                                            .setState(urlI, CacheItem.CacheState.PLAYING);

                                    }

                                    listNeedsUpdating = true;

                                }

                                else if (activity.audioService.isPaused()) {

                                    // Paused is checked only after playing, so a player reported
                                    // as both would be marked as playing.
                                    activity.audioCacheService.setState(urlI, CacheItem.CacheState.PAUSED);

                                    listNeedsUpdating = true;

                                }

                            }

                        }

                    }

                }

                else {

                    // Without a bound playback service only the cache-flag rules run; PLAYING,
                    // STREAMING, PAUSED and QUEUED states are not touched in this branch.
                    int trackCount = activity.playlist.size();

                    for (int trackNdx = 0; (trackNdx < trackCount) && (!isCancelled()); ++trackNdx) {

                        AudioItem audioItemI = activity.playlist.getItem(trackNdx);

                        if (null != audioItemI) {

                            String urlI = audioItemI.url;

                            if (activity.audioCacheService.hasEntry(urlI)) {

                                CacheItem cacheItemI = activity.audioCacheService.getItem(urlI);

                                // Same rule as the bound branch: the cached flag is dropped if
                                // caching is off or the file is missing.
                                if (cacheItemI.cached) {

                                    if (!cachePreference || (null == activity.audioCacheService)
                                        || (null == cacheItemI.fileName) || (0 >= cacheItemI.fileName.length())
                                        || !new File(
                                        activity.audioCacheService.getCacheFilePath(cacheItemI.fileName)).exists()) {

                                        // Stopped: Removed from cache.

                                        activity.audioCacheService.setFlag(urlI, false);
                                        listNeedsUpdating = true;

                                    }

                                }

                                else if (cacheItemI.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Same restore rule as the bound branch: flagged again only
                                    // with caching on and the file present, otherwise reset to
                                    // NONE.
                                    if (cachePreference && (null != activity.audioCacheService)
                                        && (null != cacheItemI.fileName)
                                        && (0 < cacheItemI.fileName.length())
                                        && new File(
                                        activity.audioCacheService.getCacheFilePath(cacheItemI.fileName)).exists()) {

                                        // Stopped: Restored to cache.

                                        activity.audioCacheService.setFlag(urlI, true);

                                    }

                                    else {

                                        // Stopped: Deleted from cache.

                                        activity.audioCacheService
                                            .setState(urlI, CacheItem.CacheState.NONE);

                                    }

                                    listNeedsUpdating = true;

                                }

                            }

                        }

                    }

                }

            }

            // The flag is boxed so it can pass through AsyncTask's Object result type to
            // onPostExecute.
            return new Boolean(listNeedsUpdating);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onPostExecute(Object result) {

            // onPostExecute runs on the main thread, so the adapter may be notified here.
            Boolean listNeedsUpdating = (Boolean) result;

            // A cancelled pass, an unchanged list or a missing list view all skip the refresh.
            if (!isCancelled() && listNeedsUpdating && (null != activity.recyclerView)) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (null != adapter) {

                    adapter.notifyDataSetChanged();

                }

            }

        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onItemClick(int itemPosition) {

        // Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored before
        // anything is played.
        if (itemPosition < 0) {

            return;

        }

        // Selects the tapped row in the playlist and asks the service to play it.
        playTrackAt(itemPosition);

        String eventPrefix = getEventPrefix();
        String activityTitle = getActivityTitleForAnalytics();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition) {

        // Menu items are added only for a valid index; each item's id is the track index and its
        // group is the action, and onContextItemSelected reads both back.
        if ((null != playlist) && playlist.isValidIndex(itemPosition)) {

            // A valid index can still hold a null item, which gets a generic header and no track
            // info entry.
            AudioItem audioItem = playlist.getItem(itemPosition);

            if (null != audioItem) {

                // The track title becomes the menu header and the info entry is offered only when
                // the item exists.
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(
                    MENU_GROUP_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);

            }

            else {

                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            }

            // The ringtone entry needs both the enabled flag and a phone radio, since hasTelephony
            // is false on devices whose phone type is NONE.
            if (ringtoneMenuEnabled && hasTelephony()) {

                // Group 1 here matches RINGTONE_SOUND_PERMISSION_REQUEST, which is also 1, so the
                // group and the permission request code line up.
                contextMenu.add(MENU_GROUP_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);

            }

            if (notificationMenuEnabled) {

                // Offered whenever enabled; unlike the ringtone, notification sounds do not need
                // telephony.
                contextMenu.add(MENU_GROUP_NOTIFICATION, itemPosition, 0, R.string.audio_context_menu_notification_sound);

            }

            if (alarmMenuEnabled) {

                // Offered whenever enabled, independent of telephony.
                contextMenu.add(MENU_GROUP_ALARM, itemPosition, 0, R.string.audio_context_menu_alarm_sound);

            }

            if (shareMenuEnabled) {

                // The share entry builds its text from this row's item, not from the track now
                // playing.
                contextMenu.add(MENU_GROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);

            }

        }

    }

    /**
     * Whether the ringtone context menu item is offered.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Whether the notification sound context menu item is offered.
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Whether the alarm sound context menu item is offered.
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Whether the share context menu item is offered.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Whether the share options menu item is shown.
     */
    private boolean shareButtonEnabled = true;

    /**
     * Whether the track info dialog is displayed
     */
    boolean showingTrackInfo;

    /**
     * The track info dialog view
     */
    private View trackInfoView;

    /**
     * The track info scroll position.
     */
    int trackInfoScrollY;

    /**
     * The track info dialog title.
     */
    String trackInfoTitle;

    /**
     * The track info dialog album.
     */
    String trackInfoAlbum;

    /**
     * The track info dialog artist.
     */
    String trackInfoArtist;

    /**
     * The track info dialog year.
     */
    String trackInfoYear;

    /**
     * The track info dialog shoutcast.
     */
    String trackInfoShoutcast;

    /**
     * The track info dialog description.
     */
    String trackInfoDescription;

    /**
     * An AudioItem pending use after getting updated track info.
     */
    AudioItem pendingTrackItem;

    /**
     * The background task for getting track info.
     */
    LoadTask trackInfoTask;

    /**
     * The URL of the last stream whose 7.html status page was bad.
     */
    volatile String lastBad7Html;

    /**
     * Returns whether there is new HTML.
     *
     * @param url the stream URL to check
     * 
     * @return Whether there is new HTML.
     */
    private boolean hasNewHtml(String url) {

        // True only for a non-null URL that differs from lastBad7Html; a null URL always gives
        // false.
        boolean hasNewHtml;

        if (null != url) {
            // For example, with lastBad7Html null and a URL of "x", equals is false and the result
            // is true, so onPrepareDialog fetches metadata.
            hasNewHtml = !url.equals(lastBad7Html);
        } else {
            hasNewHtml = false;
        }

        return hasNewHtml;

    }

    /**
     * Whether the playlist can be expanded
     */
    private boolean playlistExpandable;

    /**
     * A flag which keeps track of whether to play the first track of the playlist at the first bind.
     */
    private boolean autoPlayPending;

    /**
     * Whether onRetainCustomNonConfigurationInstance was called
     */
    private boolean retainingConfig;

    // MARK: - Lifecycle

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class sets up the layout and toolbar, so views can be looked up only after this
        // call.
        super.onCreate(savedInstanceState);

        // Cached so onStart and onStop register and unregister receivers through the same manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The title must be set after super.onCreate has set up the toolbar.
        setToolbarTitle(R.string.Audio23996_activity_title);

        // Override possible stub.

        {

            // The controls stub is inflated by hand with a fixed layout, and the stub is null if
            // it was already inflated.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

            if (null != stub) {

                stub.setLayoutResource(R.layout.music_controls);
                // View.NO_ID leaves the inflated root with the id from its own layout instead of
                // one given by the stub.
                stub.setInflatedId(View.NO_ID);

                View inflatedView = stub.inflate();

                // If inflation produced no view, the stub is hidden so it takes no space.
                if (null == inflatedView) {

                    // View failed to be created. Remove any remaining vestiges of it.

                    stub.setVisibility(View.GONE);

                }

            }

        }

        // A button already found earlier is reused; otherwise it is looked up from the inflated
        // controls.
        if (null == playButton) {

            playButton = (ImageButton) findViewById(R.id.play);

        }

        // The activity handles all control clicks in onClick, dispatching on the view id.
        if (null != playButton) {

            playButton.setOnClickListener(this);

        }

        if (null == pauseButton) {

            pauseButton = (ImageButton) findViewById(R.id.pause);

        }

        if (null != pauseButton) {

            pauseButton.setOnClickListener(this);

        }

        // prev, next, shuffle and repeat are looked up each time and only kept long enough to
        // attach the listener.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (null != prevButton) {

            prevButton.setOnClickListener(this);

        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (null != nextButton) {

            nextButton.setOnClickListener(this);

        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != shuffleButton) {

            shuffleButton.setOnClickListener(this);

        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (null != repeatButton) {

            repeatButton.setOnClickListener(this);

        }

        // The layout must contain R.id.recycler; a missing view makes the following call throw
        // NullPointerException.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows have a fixed size, so changes to the adapter content do not trigger a relayout of
        // the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as not yet resolved, so the theme is asked for it only once
        // per instance.
        if (accentColor == -1) {

            accentColor = ThemeColors.getAccentColor(this);

        }

        boolean restoringTrackInfo;

        // A non-null bundle means the activity is being recreated, so dialog, status and refresh
        // state are restored from the keys written by onSaveInstanceState.
        if (null != savedInstanceState) {

            // restoringTrackInfo starts from whether the info dialog was open and is widened below
            // if a fetch was in progress.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a metadata fetch was running when the old instance went away.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // The fetch itself is restarted by onPrepareDialog when the progress dialog is
            // recreated.
            if (null != pendingTrackItem) {

                // In this case, the track info task will get restarted in onPrepareDialog.

                restoringTrackInfo = true;

            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // The scroll offset is used by updateTrackInfoViews when the description is shown
            // again.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown at once, before the service has reconnected.
            statusText = savedInstanceState.getString("StatusText");

            if (null != statusText) {

                setTrackTitle(statusText);

            }

            // Restores whether the refresh spinner should start as soon as the menu item exists.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Also used by onRestart and onStop to decide whether the manager service is involved.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        else {

            restoringTrackInfo = false;

        }

        // The intent that started the activity may ask for a track to be played automatically.
        Intent intent = this.getIntent();

        if (null != intent) {

            // -1 means no auto-play; onServiceConnected and refreshList play this index and then
            // reset it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);

        }

        // Cleared on every create; only an explicit auto-play request can start playback without a
        // tap.
        autoPlayPending = false;

        // When the manager service is idle, the activity decides here between an expandable
        // playlist that goes through the manager and a fixed one built at once.
        if (!Audio23996_PlaylistManager.isLoadingOrExpanding(this)) {

            // Whether the playlist is expandable is decided from the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio23996_track_types, R.array.Audio23996_track_files);

            if (playlistExpandable) {

                // An expandable playlist needs the refresh menu item so the user can expand it
                // again.
                needRefreshAction = true;
                // A fresh start passes DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, as the
                // maximum age; when the info dialog is open or being restored it passes 0 instead.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);

            }

            else {

                // A fixed playlist is built synchronously from resources, with no manager service
                // and no saved file.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.name = "Audio23996/playlist_234847_62321_23996";

                Playlist.PlaylistExpander playlistExpander = builder.fromResources(this,
                    R.array.Audio23996_track_files, R.array.Audio23996_track_titles,
                    R.array.Audio23996_track_descriptions, R.array.Audio23996_track_types);

                // The builder starts from the stored shuffle and repeat preferences, and the id is
                // the class name.
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.playlistMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = this.getClass().getName();

                // The list is ready at once, so the adapter can be filled in this same call.
                playlist = playlistExpander.build();

                refreshList();

            }

        }

        else {

            // A playlist manager service is either loading or expanding.
            // If the activity is not being restored from a prior instance, then
            // set it as expandable.

            if (null == savedInstanceState) {

                // The chained assignment sets both flags to the same value, but only on a fresh
                // start; a recreated instance keeps the values read from the bundle.
                needRefreshAction
                    = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio23996_track_types, R.array.Audio23996_track_files);

            }

            // If an expansion is already running, the spinner is started, or kept pending until
            // the menu exists.
            if (Audio23996_PlaylistManager.isExpanding(this)) {

                startRefreshSpin();

            }

        }

        // So volume buttons will output MUSIC stream type.

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the bottom banner ad

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation and kept in the rotation field.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (null != display) {

            // Display.getRotation returns one of the Surface.ROTATION_ constants.
            rotation = display.getRotation();

        }

        // Default; switch to swatch and / or accent color if they are around.

        applyThemeColors(-1);

    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[],
        int[] grantResults) {

        // The request codes double as the sound kind, and pendingTrackIndex holds the row the user
        // picked before the system dialog appeared.
        switch (requestCode) {

            // A cancelled request delivers empty result arrays, so the length check comes before
            // reading grantResults[0].
            case RINGTONE_SOUND_PERMISSION_REQUEST: {

                // If request is cancelled, the result arrays are empty.

                if ((grantResults.length > 0) && (grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted.

                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }

                break;

            }

            // Same rule as the ringtone case, applied to the notification sound.
            case NOTIFICATION_SOUND_PERMISSION_REQUEST: {

                // If request is cancelled, the result arrays are empty.

                if ((grantResults.length > 0) && (grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted.

                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }

                break;

            }

            // Same rule as the ringtone case, applied to the alarm sound.
            case ALARM_SOUND_PERMISSION_REQUEST: {

                // If request is cancelled, the result arrays are empty.

                if ((grantResults.length > 0) && (grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted.

                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }

                break;

            }

            // Codes this activity does not own are passed to the base class unchanged.
            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;

            }

        }

        // The pending request is cleared after every result, including a denial, so a stale index
        // is never reused by a later grant.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code is not used; canWriteSettings asks the system directly whether the grant
        // happened.
        if (requestCode == REQUEST_WRITE_SETTINGS) {

            // User attempted to grant permission to change system settings.
            // If it has been granted, retry the attempt that caused the
            // dialog to be displayed.

            if (canWriteSettings()) {

                // Permission was granted.

                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {

                    // Continues with the storage permission step using the request and track saved
                    // before leaving for the settings screen.
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);

                }

            } else {

                // Without the grant the pending action is dropped.
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;

            }

        }

        // The base class still sees every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {

        // Supplies the layout that the base class sets during its onCreate.
        setContentView(R.layout.audio_main);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {

        // On return to the activity, an expandable playlist is brought up to date from the
        // manager's last status.
        super.onRestart();

        if (playlistExpandable) {

            AdManager.reset();

            // The status is what the manager service last reported for this playlist.
            PlaylistStatus playlistStatus = Audio23996_PlaylistManager.getStatus(this);

            // An EXPANDED status triggers a new expansion, which also saves the result.
            if (playlistStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            }

            else if (playlistStatus == PlaylistStatus.SAVED) {

                // A SAVED playlist is reloaded from its JSON file with a one-day maximum age.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);

            }

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {

        super.onRestoreInstanceState(inState);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * @see AndromoActivity#onRetainCustomNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is going away for a configuration change; onPause clears the
        // flag again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle out) {

        // Saved keys mirror the ones read in onCreate, so adding state means updating both places.
        super.onSaveInstanceState(out);

        // The item is written only while a fetch is in progress; onCreate treats its presence as a
        // fetch to restart.
        if (null != pendingTrackItem) {

            out.putParcelable("GettingTrackInfo", pendingTrackItem);

        }

        // Written even when null, so a restored instance keeps the same comparison value in
        // hasNewHtml.
        out.putString("LastBad7Html", lastBad7Html);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // value already held in trackInfoScrollY is not saved.
        if (showingTrackInfo && (null != trackInfoView)) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (null != scrollView) {

                trackInfoScrollY = scrollView.getScrollY();

                out.putInt("TrackInfoScrollY", trackInfoScrollY);

            }

        }

        out.putString("TrackInfoTitle", trackInfoTitle);

        out.putString("TrackInfoAlbum", trackInfoAlbum);

        out.putString("TrackInfoArtist", trackInfoArtist);

        out.putString("TrackInfoYear", trackInfoYear);

        out.putString("TrackInfoShoutcast", trackInfoShoutcast);

        out.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a spinner requested before the menu existed still starts after recreation.
        out.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        out.putBoolean("NeedRefreshAction", needRefreshAction);

        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The status line is restored and shown before the service reconnects.
        out.putString("StatusText", statusText);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart()
    {
        // Runs before every visible period; work started here is undone in onStop.
        super.onStart();

        // The player type preference is reread each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is pending; it is reset in onStop
        // once the activity was bound.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            // The START action and a player type of 0 are sent with the bind; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.cyrevik.kissass_anbya2.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        }

        // The receiver field is null after onStop, so receivers are registered exactly once per
        // start.
        if (null == audioServiceReceiver) {

            // The filter covers state, now-playing text, position, track change and error
            // broadcasts sent by the playback service.
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);

            }

        }

        if (null == setRingtoneReceiver) {

            // Listens for the ringtone service's success and error broadcasts.
            IntentFilter intentFilter
                = new IntentFilter("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver) {

                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);

            }

        }

        if (null == playlistManagerReceiver) {

            // All five playlist-manager broadcasts go to one receiver, which tells them apart by
            // action.
            IntentFilter intentFilter
                = new IntentFilter("com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);

            }

        }

        // Draws the controls from the service state if already bound; otherwise onServiceConnected
        // calls this again.
        refreshControls();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {

        super.onPause();

        // The list position and player state are saved on every pause, not only when the activity
        // stops.
        savePlaylistState();

        // A normal pause clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingConfig = false;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {

        super.onStop();

        // The playlist is saved only if it is expandable and the manager is not already saving or
        // expanding it, so two writes of the same file do not overlap.
        if (playlistExpandable && !Audio23996_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();

        }

        if (null != cacheSyncTask) {

            // cancel(true) may interrupt the running pass; the loop also checks isCancelled
            // between tracks.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;

        }

        // Unbinding happens only when bound, and serviceBinding is reset so the next onStart can
        // bind again.
        if (serviceBound) {

            this.unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;

        }

        // Each receiver field is set back to null so onStart registers a fresh receiver.
        if (null != audioServiceReceiver) {

            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;

        }

        if (null != setRingtoneReceiver) {

            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;

        }

        if (null != playlistManagerReceiver) {

            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;

        }

        // Views are dropped so they are looked up again; the progress updater stops once seekBar
        // is null.
        trackTitleView = null;
        seekBar = null;

        // A spinner left running would otherwise stay expanded after the activity returns.
        stopRefreshSpin();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {

        // A running metadata fetch is cancelled so it does not report into a destroyed activity.
        if (null != trackInfoTask) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;

        }

        // The service reference is cleared before the base class tears down the rest.
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Loads the delayed ad into the same container that onCreate used.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        // The menu resource defines share, refresh, stop and the shuffle and repeat submenus
        // handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share action is always shown on the toolbar with its icon;
        // otherwise the item is removed from the menu.
        if (shareButtonEnabled) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (null != shareItem) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }

            }

        }

        else {

            menu.removeItem(R.id.share);

        }

        // The refresh item is kept only for expandable playlists, and its reference is stored so
        // startRefreshSpin can expand it.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now that the item is
            // available.
            if (progressWhenReady) {

                startRefreshSpin();

            }

        }

        else {

            // The reference is cleared so startRefreshSpin falls back to remembering the request.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);

        }

        // Finishes through a base-class overload that takes the inflater, with false as its last
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Use the current shuffle mode to check the menu item.

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (null != shuffleModeItem) {

            SubMenu submenu = shuffleModeItem.getSubMenu();

            if (null != submenu) {

                // The checked entry follows the stored preference, not the playlist object:
                // SEQUENTIAL checks off, any other mode checks on.
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                MenuItem selectedItem = submenu.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                
                if (null != selectedItem) {

                    selectedItem.setChecked(true);

                }

            }

        }

        // Set repeat to the current value.

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (null != repeatModeItem) {

            SubMenu submenu = repeatModeItem.getSubMenu();

            if (null != submenu) {

                // The checked entry follows the stored preference.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF and any unknown mode leave the off entry checked.
                int selectedItemId = R.id.repeat_mode_off;

                switch (repeatMode) {

                    case ONE_TRACK: {

                        selectedItemId = R.id.repeat_mode_single;

                        break;

                    }

                    case ALL_TRACKS: {

                        selectedItemId = R.id.repeat_mode_all;

                        break;

                    }

                    default: {

                        break;

                    }

                }

                MenuItem selectedItem = submenu.findItem(selectedItemId);

                if (null != selectedItem) {

                    selectedItem.setChecked(true);

                }

            }

        }

        // The base class may still adjust the menu after the checks are set.
        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {

        // Does nothing unless the dialog is showing and its view has been inflated by
        // onCreateDialog.
        if (showingTrackInfo && (null != trackInfoView)) {

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (null != titleTextView) {

                String text;
                // A null or empty title falls back to the track_has_no_title string.
                if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) {
                    text = trackInfoTitle;
                } else {
                    text = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(text);

            }

            View headingLayout = trackInfoView.findViewById(R.id.artist_heading);
            View lineLayout = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each section shows its heading, divider and text together when the value is
            // non-empty and hides all three otherwise; the same rule repeats for album, year,
            // stream status and description.
            if ((null != trackInfoArtist)
                && (trackInfoArtist.length() > 0)) {

                if (null != headingLayout) {
                    headingLayout.setVisibility(View.VISIBLE);
                }

                if (null != lineLayout) {
                    lineLayout.setVisibility(View.VISIBLE);
                }

                if (null != textView) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }

            }

            else {

                if (null != headingLayout) {
                    headingLayout.setVisibility(View.GONE);
                }

                if (null != lineLayout) {
                    lineLayout.setVisibility(View.GONE);
                }

                if (null != textView) {
                    textView.setVisibility(View.GONE);
                }

            }

            headingLayout = trackInfoView.findViewById(R.id.album_heading);
            lineLayout = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            // Album section, shown only for a non-empty value.
            if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {

                if (null != headingLayout) {
                    headingLayout.setVisibility(View.VISIBLE);
                }

                if (null != lineLayout) {
                    lineLayout.setVisibility(View.VISIBLE);
                }

                if (null != textView) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }

            }

            else {

                if (null != headingLayout) {
                    headingLayout.setVisibility(View.GONE);
                }

                if (null != lineLayout) {
                    lineLayout.setVisibility(View.GONE);
                }

                if (null != textView) {
                    textView.setVisibility(View.GONE);
                }

            }

            headingLayout = trackInfoView.findViewById(R.id.year_heading);
            lineLayout = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            // Year section, shown only for a non-empty value.
            if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {

                if (null != headingLayout) {
                    headingLayout.setVisibility(View.VISIBLE);
                }

                if (null != lineLayout) {
                    lineLayout.setVisibility(View.VISIBLE);
                }

                if (null != textView) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }

            }

            else {

                if (null != headingLayout) {
                    headingLayout.setVisibility(View.GONE);
                }

                if (null != lineLayout) {
                    lineLayout.setVisibility(View.GONE);
                }

                if (null != textView) {
                    textView.setVisibility(View.GONE);
                }

            }

            headingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineLayout = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            // The stream status section holds the multi-line text built by setTrackInfo and is
            // empty for non-stream tracks.
            if ((null != trackInfoShoutcast)
                && (trackInfoShoutcast.length() > 0)) {

                if (null != headingLayout) {
                    headingLayout.setVisibility(View.VISIBLE);
                }

                if (null != lineLayout) {
                    lineLayout.setVisibility(View.VISIBLE);
                }

                if (null != textView) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }

            }

            else {

                if (null != headingLayout) {
                    headingLayout.setVisibility(View.GONE);
                }

                if (null != lineLayout) {
                    lineLayout.setVisibility(View.GONE);
                }

                if (null != textView) {
                    textView.setVisibility(View.GONE);
                }

            }

            headingLayout = trackInfoView.findViewById(R.id.description_heading);
            lineLayout = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            // The description is the last section filled, so the saved scroll offset is applied
            // after it.
            if ((null != trackInfoDescription)
                && (trackInfoDescription.length() > 0)) {

                if (null != headingLayout) {
                    headingLayout.setVisibility(View.VISIBLE);
                }

                if (null != lineLayout) {
                    lineLayout.setVisibility(View.VISIBLE);
                }

                if (null != textView) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position.

                    final ScrollView scrollView
                            = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (null != scrollView) {

                        // The scroll is posted so it runs after layout has measured the new text;
                        // scrolling before layout would have no height to move into.
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {

                                // trackInfoScrollY is 0 for a new dialog, set by
                                // prepareTrackInfoDialog, or the saved value after recreation.
                                scrollView.scrollTo(0, trackInfoScrollY);
                                
                            }

                        });

                    }

                }

            }

            else {

                if (null != headingLayout) {
                    headingLayout.setVisibility(View.GONE);
                }

                if (null != lineLayout) {
                    lineLayout.setVisibility(View.GONE);
                }

                if (null != textView) {
                    textView.setVisibility(View.GONE);
                }

            }

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // The base class prepares the dialog first; this class then fills in or starts work for
        // its own two dialog ids.
        super.onPrepareDialog(id, dialog);

        switch (id) {

            // The info dialog is reused between showings, so its views are refilled each time it
            // is shown.
            case TRACK_INFO_DIALOG_ID: {

                updateTrackInfoViews();

                break;

            }

            // Opening the progress dialog starts the fetch, so recreating the dialog after a
            // configuration change restarts it.
            case TRACK_INFO_DIALOG_FETCH_ID: {

                // The pending item is set by the context menu or restored in onCreate.
                final AudioItem audioItem = pendingTrackItem;

                if (null != audioItem) {

                    // For a live stream, metadata is fetched only when its URL differs from
                    // lastBad7Html. Otherwise the dialog opens with the empty result.
                    if (audioItem.type.isLiveStream()) {

                        // For a live stream, metadata is fetched only when hasNewHtml accepts its
                        // URL; otherwise the dialog opens with no stream details.
                        String url = audioItem.url;

                        // Check if HTML has changed.

                        if (hasNewHtml(url)) {

                            this.pendingTrackItem = audioItem;

                            // The listener gets the item so the result can be shown together with
                            // that track's title and description.
                            MetadataTask.ResultListener listener = new Audio23996_TrackInfoResultListener(this, audioItem);

                            MetadataTask metadataTask = new MetadataTask(listener);
                            // trackInfoTask is kept so cancelling the progress dialog or
                            // destroying the activity can cancel it.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(url);

                        }

                        else {

                            // Posting defers showing the info dialog until this onPrepareDialog
                            // call has returned.
                            uiHandler.post(new Audio23996_ShowTrackInfoRunnable(this, audioItem));

                        }

                    } else {

                        this.pendingTrackItem = audioItem;

                        // One listener serves both the asset and the stream task.
                        TrackInfoListener listener = new Audio23996_TrackInfoLoadedListener(this, audioItem);

                        // Bundled assets are read through a file descriptor from the asset
                        // manager; any other URL goes to StreamInfoTask.
                        if (audioItem.isAsset()) {

                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            try {

                                String url = audioItem.url;

                                String folder = playlist.folder;

                                // A non-empty folder is prefixed to the asset path; for example,
                                // folder "music" and url "a.mp3" give "music/a.mp3".
                                if ((null != folder) && !"".equals(folder)) {

                                    url = folder + "/" + url;

                                }

                                // openFd throws IOException if the asset does not exist or cannot
                                // be opened by descriptor.
                                assetInfoTask.execute(getAssets().openFd(url));

                            }

                            catch (IOException e) {

                                e.printStackTrace();

                                // Fetch state is cleared before the error runnable removes the
                                // progress dialog.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // Make sure the dialog is removed.

                                if (null != uiHandler) {

                                    uiHandler.post(new Audio23996_TrackInfoErrorRunnable(this));

                                }

                            }

                        }

                        else {

                            // Non-asset files are read by URL in the background.
                            StreamInfoTask fileInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(audioItem.url);

                        }

                    }

                }

                else {

                    // Make sure the dialog is removed.

                    if (null != uiHandler) {

                        // With no pending item there is nothing to fetch, so the progress dialog
                        // is removed.
                        uiHandler.post(new Audio23996_TrackInfoErrorRunnable(this));

                    }

                }

                break;

            }

            default: {

                break;

            }

        }

    }

    /**
     * Displays track details
     */
    void showTrackInfo(final AudioItem item, final DialogResult dialogResult) {

        // Fetch state is cleared on the calling thread before the UI work is posted.
        clearTrackInfo();

        if (null != this.uiHandler) {

            // Dialog changes are posted to the main thread because the result listeners may call
            // this from elsewhere.
            this.uiHandler.post(new Runnable() {

                @Override
                public final void run() {

                    // The progress dialog is removed, not dismissed, so the next showDialog builds
                    // it again and restarts a fetch.
                    removeDialog(TRACK_INFO_DIALOG_FETCH_ID);

                    // Fields are filled before showDialog, since onPrepareDialog reads them into
                    // the views.
                    setTrackInfo(item, dialogResult);

                    // Reset the scroll position.

                    prepareTrackInfoDialog();

                    // The flag must be set before showDialog, because updateTrackInfoViews does
                    // nothing while it is false.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    hasNewHtml(item.url);

                }

            });

        }

    }

    /**
     * Ends the track info fetch.
     */
    void clearTrackInfo() {

        this.trackInfoTask = null;
        this.pendingTrackItem = null;

    }

    /**
     * Resets the track info dialog before it is shown.
     */
    void prepareTrackInfoDialog() {

        trackInfoScrollY = 0;

    }

    /**
     * Fills in the track info dialog fields from the item and the stream metadata.
     */
    private void setTrackInfo(AudioItem item, DialogResult dialogResult) {

        String shoutcastText;

        // A null result or the one returned by DialogResult.empty(), compared by reference, gives
        // a dialog with only the item title and no stream details.
        if ((null != dialogResult) && (dialogResult != DialogResult.empty())) {

            String newLine = System.getProperty("line.separator");

            // With a song title, the dialog title is the item title, two line breaks and then the
            // song title.
            if (dialogResult.getSongTitle().length() > 0) {

                trackInfoTitle = item.title + newLine + newLine
                        + dialogResult.getSongTitle();

            }

            else {

                trackInfoTitle = item.title;

            }

            StringBuilder trackInfoBuilder = new StringBuilder();
            String status;

            // Any non-zero online value counts as online.
            if (dialogResult.online != 0) {

                status = getString(R.string.metadata_status_online);

            }

            else {

                status = getString(R.string.metadata_status_offline);

            }

            trackInfoBuilder.append(status);
            trackInfoBuilder.append(newLine);
            // Current and unique listener counts are formatted together into one line.
            trackInfoBuilder.append(getString(R.string.metadata_current_listeners,
                    dialogResult.currentListeners, dialogResult.uniqueListeners));
            trackInfoBuilder.append(newLine);
            trackInfoBuilder.append(getString(R.string.metadata_peak_listeners,
                    dialogResult.peakListeners));
            trackInfoBuilder.append(newLine);
            trackInfoBuilder.append(getString(R.string.metadata_max_listeners,
                    dialogResult.maxListeners));
            trackInfoBuilder.append(newLine);
            trackInfoBuilder.append(getString(R.string.metadata_bitrate,
                    dialogResult.bitrate));

            // Six lines in all: status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            shoutcastText = trackInfoBuilder.toString();

        }

        else {

            // Without stream metadata the title is the item title alone and the stream status
            // section is hidden.
            trackInfoTitle = item.title;

            shoutcastText = "";

        }

        trackInfoShoutcast = shoutcastText;

        // Artist, album and year are always emptied, so updateTrackInfoViews hides those sections
        // for every track.
        trackInfoArtist = "";

        trackInfoAlbum = "";

        trackInfoYear = "";

        // From the AudioItem instead.

        trackInfoDescription = item.description;

    }

    /**
     * Menu group reserved for ringtone setting.
     */
    private static final int MENU_GROUP_RINGTONE = 1;

    /**
     * Menu group reserved for notification setting.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;

    /**
     * Menu group reserved for alarm setting.
     */
    private static final int MENU_GROUP_ALARM = 3;

    /**
     * Menu group reserved for sharing.
     */
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Menu group reserved for fetching track info.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Dialog ID for getting track info message.
     */
    private static final int TRACK_INFO_DIALOG_FETCH_ID = 3;

    /**
     * Dialog ID for track info dialog message.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Codes 1 to 3 match the menu groups for the same sound kind and are handed to
     * requestPermissions, so a grant can be mapped back to a sound type.
     */
    private static final int RINGTONE_SOUND_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code used to recognise the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id is the track index written by onCreateItemContextMenu, and the group selects
        // the action.
        int menuItemId = menuItem.getItemId();

        // INVALID_POSITION is -1; such items go straight to the base class.
        if (menuItemId != AdapterView.INVALID_POSITION) {

            int menuGroup = menuItem.getGroupId();

            boolean sendAnalytics = false;

            // Groups 1 to 4 and 6 are this class's constants; groups 11 to 19 are handled by
            // number below.
            switch (menuGroup) {

                case MENU_GROUP_TRACK_INFO: {

                    // Audio Info

                    if (null != playlist) {

                        // getItem can return null for an index that no longer exists after the
                        // list changed.
                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (null != audioItem) {

                            boolean isStream = audioItem.type.isLiveStream();

                            // Display the dialog with these details.

                            pendingTrackItem = audioItem;

                            // Showing the progress dialog makes onPrepareDialog start the metadata
                            // fetch for pendingTrackItem.
                            showDialog(TRACK_INFO_DIALOG_FETCH_ID);

                        }

                    }

                    break;

                }

                case MENU_GROUP_RINGTONE: {

                    if (ringtoneMenuEnabled) {

                        // With write-settings access, the next step is the storage permission;
                        // without it, the user is first sent to the system settings screen.
                        if (canWriteSettings()) {

                            // The request code doubles as the sound kind, so the same value
                            // decides the type in setAsSound.
                            setSoundWithPermission(RINGTONE_SOUND_PERMISSION_REQUEST, menuItemId);

                        }

                        else {

                            requestWriteSettingsPermission(RINGTONE_SOUND_PERMISSION_REQUEST,
                                menuItemId);

                        }

                    }

                    break;

                }

                case MENU_GROUP_NOTIFICATION: {

                    if (notificationMenuEnabled) {

                        // Same two-step flow as the ringtone, with the notification request code.
                        if (canWriteSettings()) {

                            setSoundWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, menuItemId);

                        }

                        else {

                            requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST,
                                menuItemId);

                        }

                    }

                    break;

                }

                case MENU_GROUP_ALARM: {

                    if (alarmMenuEnabled) {

                        // Same two-step flow as the ringtone, with the alarm request code.
                        if (canWriteSettings()) {

                            setSoundWithPermission(ALARM_SOUND_PERMISSION_REQUEST, menuItemId);

                        }

                        else {

                            requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST,
                                menuItemId);

                        }

                    }

                    break;

                }

                case MENU_GROUP_SHARE: {

                    if (shareMenuEnabled) {

                        Intent sendIntent = null;

                        // The share text describes the long-pressed row, and a toast explains when
                        // there is no playlist or item.
                        if (null != this.playlist) {

                            AudioItem audioItem = this.playlist.getItem(menuItemId);

                            if (null != audioItem) {

                                String shareMe;

                                // buildNowPlayingText already wraps the text in the listening_to
                                // string.
                                shareMe = buildNowPlayingText(audioItem);

                                if (shareMe.length() == 0) {

                                    shareMe = getString(
                                        R.string.listening_to,
                                        ThemeColors.getDisplayName(Audio23996.this, accentColor));

                                }

                                // ACTION_SEND with plain text lets the user pick any app that
                                // accepts text.
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMe);

                            }

                            else {

                                // Could not get selected item.

                                Toast.makeText(Audio23996.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();

                            }

                        }

                        else {

                            // No playlist.

                            Toast.makeText(Audio23996.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                        }

                        // An intent is sent only when the text was built; error cases have already
                        // shown a toast.
                        if (null != sendIntent) {

                            startActivity(sendIntent);

                        }

                    }

                    break;
                }

                // Group 11 downloads the track and queues a pending play intent that fires when
                // the download finishes.
                case 11: {

                    // Download the track and play it when it is available.

                    if (null != playlist) {

                        AudioItem audioItem = playlist.getItem(menuItemId);

                        // Only cacheable non-stream items can be downloaded; other items are
                        // ignored without a message.
                        if ((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            // A fresh id is the request code of the play PendingIntent, so each
                            // download gets a distinct pending intent.
                            int notificationId = IdGenerator.next();

                            // The local copy is used for the extras below even if the field
                            // changes later.
                            Playlist playlist = this.playlist;

                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                "com.cyrevik.kissass_anbya2.audio.action.PLAY", null, Audio23996.this,
                                AudioService.class);

                            // The play intent names the track index and player type 0 so the
                            // service can start this exact row later.
                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", menuItemId);
                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);

                            if (null != playlist) {

                                // The playlist's broadcast id is passed so the service can tell
                                // which list the index belongs to.
                                playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_ID",
                                    playlist.localBroadcast);

                            }

                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio23996_PlaylistManager.getPrefix());

                            // The title extra is added only for a non-empty title.
                            if ((null != title) && (!title.isEmpty())) {

                                playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TITLE", title);

                            }

                            // Passes along a load intent for the saved playlist JSON so the
                            // service can reload the list when it starts.
                            Intent loadIntent = Audio23996_PlaylistManager
                                .createLoadIntent(Audio23996.this, "Audio23996_playlist.json");

                            // The load PendingIntent gets its own new request code so it does not
                            // replace another pending intent for the same component.
                            playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio23996.this,
                                    IdGenerator.next(),
                                    loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                Audio23996.this, notificationId, playIntent, 0);

                            // Without a pending intent there is nothing to fire after download, so
                            // the user is told the service could not start.
                            if (null != autoPlayIntent) {

                                // A bound cache service queues the download directly; otherwise
                                // the cache service is started with the same data as intent
                                // extras.
                                if (null != audioCacheService) {

                                    // Queue the download.

                                    audioCacheService.download(audioItem.url, false,
                                        true, autoPlayIntent);

                                }

                                else {

                                    // Start the service in autoplay mode.

                                    Intent serviceIntent
                                        = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    // FROM_URI, AUTOPLAY and AUTOPLAY_INTENT carry the same data
                                    // as the arguments of the direct call.
                                    serviceIntent.putExtra(
                                        "com.cyrevik.kissass_anbya2.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra(
                                        "com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(serviceIntent);

                                }

                                // Counts as a user play action for the analytics step after the
                                // switch.
                                sendAnalytics = true;

                            }

                            else {

                                Toast.makeText(Audio23996.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            }

                        }

                    }

                    break;

                }

                // Group 12 downloads only, without a play intent.
                case 12: {

                    // Download the track.

                    if (null != playlist) {

                        AudioItem audioItem = playlist.getItem(menuItemId);

                        // The same cacheable, non-live rule applies as for group 11.
                        if ((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            if (null != audioCacheService) {

                                // Queue the download.

                                audioCacheService.download(audioItem.url);

                            }

                            else {

                                // Start the service without autoplay.

                                Intent intent = new Intent(
                                    "com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", audioItem.url);
                                // AUTOPLAY false marks a plain download when the service is
                                // started by intent.
                                intent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", false);

                                startService(intent);

                            }

                        }

                    }

                    break;

                }

                // Group 13 cancels a transfer, which needs a bound cache service; without one
                // nothing happens.
                case 13: {

                    // Cancel the cache transfer.

                    if ((null != playlist) && (null != audioCacheService)) {

                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (null != audioItem) {

                            audioCacheService.cancelDownload(audioItem.url);

                        }

                    }

                    break;

                }

                // Groups 14 and 15 both play the selected row through playTrackAt.
                case 14:
                case 15: {

                    playTrackAt(menuItemId);

                    sendAnalytics = true;

                    break;

                }

                // Group 16 pauses only if the service holds this playlist and this row is its
                // current track; otherwise it does nothing.
                case 16: {

                    // Pause the current track.

                    if ((null != audioService) && (null != playlist)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {

                        // startIndex 0 and autoStart false are set before the pause request is
                        // sent.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The pause action string comes from the service, and the intent is
                        // delivered through startService.
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio23996.this, audioService.getClass());

                        startService(intent);

                    }

                    break;

                }

                // Group 17 stops, under the same current-track rule as pause.
                case 17: {

                    // Stop the current track.

                    if ((null != audioService) && (null != playlist)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {

                        audioService.startIndex = 0;

                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio23996.this, audioService.getClass());

                        startService(intent);

                    }

                    break;

                }

                // Group 18 rewinds: the current track is sought to 0, and any other track only has
                // its saved cache progress reset to 0.
                case 18: {

                    // Rewind the track to the beginning.

                    if ((null != audioService) && (null != playlist)) {

                        boolean listChanged = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {

                            audioService.startIndex = 0;

                            audioService.setAutoStart(false);

                            // Seeking moves the live player; the cache progress below is reset as
                            // well so both agree.
                            audioService.seekTo(0);

                            if (null != audioCacheService) {

                                audioCacheService.setProgress(playlist.getUrl(menuItemId), 0);

                            }

                            listChanged = true;

                        }

                        else if (null != audioCacheService) {

                            // A track that is not playing has only stored progress to rewind.
                            audioCacheService.setProgress(playlist.getUrl(menuItemId), 0);

                            listChanged = true;

                        }

                        // The adapter is notified so the rows and their context menus show the
                        // rewound state.
                        if (listChanged) {

                            // Refresh list, otherwise context menu will be mangled.

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (null != adapter) {

                                adapter.notifyDataSetChanged();

                            }

                        }

                    }

                    break;

                }

                // Group 19 deletes the cached copy, directly if the cache service is bound or by
                // starting it with a DELETE intent otherwise.
                case 19: {

                    // Delete the cached copy.

                    if (null != playlist) {

                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (null != audioItem) {

                            if (null != audioCacheService) {

                                audioCacheService.delete(audioItem.url);

                            }

                            else {

                                Intent intent = new Intent(
                                    "com.cyrevik.kissass_anbya2.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                                intent.putExtra(
                                    "com.cyrevik.kissass_anbya2.extra.FROM_URI", audioItem.url);

                                startService(intent);

                            }

                        }

                    }

                    break;

                }

                // Unknown groups are left for the base class to handle.
                default: {

                    return super.onContextItemSelected(menuItem);

                }

            }

            if (sendAnalytics) {

                String eventPrefix = getEventPrefix();
                String activityTitle = getActivityTitleForAnalytics();

            }

            // Every handled group returns true, even when a precondition stopped the action.
            return true;

        }

        return super.onContextItemSelected(menuItem);

    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    protected Dialog onCreateDialog(int id) {

        // onCreateDialog runs once per id until removeDialog; onPrepareDialog runs before every
        // showing.
        Dialog dialog = null;

        switch (id) {

            case TRACK_INFO_DIALOG_ID: {

                // Called only the first time, onPrepareDialog does rest.

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder
                    = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

                DialogInterface.OnClickListener clickListener
                    = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and a cancel clear the flag, so a recreated activity
                        // does not reopen the dialog.
                        showingTrackInfo = false;
                    }

                };

                DialogInterface.OnCancelListener cancelListener
                    = new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                };

                builder.setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener);

                dialog = builder.create();

                break;

            }

            case TRACK_INFO_DIALOG_FETCH_ID: {

                // An indeterminate spinner is used because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next request builds a fresh one.
                        if (null != trackInfoTask) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(TRACK_INFO_DIALOG_FETCH_ID);

                        }

                    }

                };

                progressDialog.setOnCancelListener(cancelListener);

                dialog = progressDialog;

                break;

            }

            default: {

                // Other ids are built by the base class, which may return null.
                dialog = super.onCreateDialog(id);

                break;

            }

        }

        return dialog;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays false for unhandled items and for the two shuffle cases, so the base class also
        // receives those.
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.share: {

                String shareMe = "";

                // A prepared service's now-playing text is preferred; the no_track string itself
                // is never shared.
                if ((null != audioService) && audioService.isPrepared()) {

                    String title = audioService.getNowPlayingText();

                    if ((null != title) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {

                        shareMe = getString(R.string.listening_to, title);

                    }

                    AudioItem currentAudioItem = audioService.getCurrentItem();

                    // If the current item allows it, its URL is appended after a space, giving for
                    // example the listening_to text, a space and then the URL.
                    if ((null != currentAudioItem) && currentAudioItem.showUrl()) {

                        if (shareMe.length() > 0) {

                            shareMe += " ";

                        }

                        shareMe += currentAudioItem.url;

                    }

                }

                else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {

                    // When the service is not ready, the playlist's selected track is described
                    // instead.
                    AudioItem currentAudioItem = playlist.getCurrentItem();

                    shareMe = buildNowPlayingText(currentAudioItem);

                }

                if (shareMe.length() == 0) {

                    // With nothing else to share, the text names the display name returned by
                    // ThemeColors.getDisplayName.
                    shareMe = getString(R.string.listening_to, ThemeColors.getDisplayName(Audio23996.this, accentColor));

                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMe);

                startActivity(sendIntent);

                result = true;

                break;

            }

            case R.id.goto_current_track: {

                // Always shows the no_current_track message; nothing here scrolls the list.
                Toast.makeText(Audio23996.this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;

                break;

            }

            case R.id.stop: {

                // A stop is sent only to a bound service; the item counts as handled either way.
                if (null != audioService) {

                    this.startService(new Intent(
                            audioService.getStopAction(), null,
                            Audio23996.this, audioService.getClass()));

                }

                result = true;

                break;

            }

            // The repeat entries need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off: {

                if (null != playlist) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;

                }

                break;

            }

            case R.id.repeat_mode_single: {

                if (null != playlist) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;

                }

                break;

            }

            case R.id.repeat_mode_all: {

                if (null != playlist) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;

                }

                break;

            }

            case R.id.shuffle_mode_off: {

                // Shuffle entries apply without a playlist check.
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);

                break;

            }

            case R.id.shuffle_mode_on: {

                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);

                break;

            }

            case R.id.refresh: {

                // The list position and player state are saved before the expansion replaces the
                // playlist.
                savePlaylistState();

                // Starts the manager and the spinner; the new list arrives in
                // PlaylistManagerReceiver.
                expandPlaylist();

                String eventPrefix = getEventPrefix();
                String activityTitle = getActivityTitleForAnalytics();

                result = true;

                break;

            }

            default: {

                break;

            }

        }

        if (!result) {

            result = super.onOptionsItemSelected(item);

        }

        return result;

    }

    // MARK: - Service Functionality

    /**
     * Whether bound to the playback service
     */
    private boolean serviceBound = false;

    /**
     * Whether actively binding
     */
    private boolean serviceBinding = false;

    /**
     * The auto-play track index.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for managing the service state
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread once the playback service is bound; it ties the two playlists
        // together and handles any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder must be a ServiceBinder, or this cast throws ClassCastException.
            audioService = (AudioService) (((ServiceBinder) service).serviceReference.get());
            serviceBound = true;

            // Controls are drawn before the playlist hand-over below.
            refreshControls();

            // A paused track of this playlist makes the current time blink, as the Paused
            // broadcast does.
            if ((audioService != null) && isPlayingCurrent()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {

                if (blinker != null) {
                    blinker.start();
                }

            }

            if ((null != playlist) && (null != audioService)) {

                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this activity's playlist but is
                // not told to start.
                if ((null == audioServicePlaylist) || (audioServicePlaylist.size() == 0)) {

                    // Replace the service's empty file list.

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoStart(false);

                }

                else {

                    // If the service holds the same list, use its instance.

                    if (playlist.isSameAs(audioServicePlaylist)) {

                        // When both hold the same list, the activity adopts the service's instance
                        // so both share one current index and state.
                        playlist = audioServicePlaylist;

                        audioService.startIndex = 0;

                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (null != adapter) {

                            // The adapter is moved to the adopted instance so rows reflect the
                            // service's current track.
                            adapter.setPlaylist(audioServicePlaylist);

                        }

                    }

                }

                // See if a track was passed in to be played. If so, start the audio service.

                if (autoPlayTrack >= 0) {

                    // The requested track is played only when the service is stopped, or paused on
                    // a different list; a track already playing is left alone.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {

                        playTrackAt(autoPlayTrack);

                    }

                    // The request is consumed whether or not it played, so a later reconnect does
                    // not replay it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                }

                else if (autoPlayPending) {

                    // With no explicit track, a pending auto-play starts from track 0.
                    playTrackAt(0);

                    autoPlayPending = false;

                }

            }

            // Icons follow the stored preferences, not the service's own mode.
            updateShuffleIcon(getShuffleMode());

            updateRepeatIcon(Audio23996.this.getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;

        }

    };

    /**
     * This is a Receiver for getting updates from an AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The progress update runnable.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            // Polls the player position while playing; the loop stops when the service or seekBar
            // is gone or playback stops.
            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();

                    // -1 means no known position, shown as 0:00.
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));

                    } else {

                        seekBar.setProgress(position);
                        setCurrentTime("0:00");

                    }

                    if (audioService.isPlaying()) {

                        // Reschedules itself every 1000 ms only while playing, so a pause or stop
                        // ends the loop.
                        seekBar.postDelayed(progressUpdater, 1000L);

                    }

                }

            }

        }

    };

    /**
     * The status text
     */
    private String statusText;

    /**
     * This is a Receiver for getting updates from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Receives playback broadcasts through the local broadcast manager registered in
            // onStart.
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrent()) {

                return;

            }

            if ("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED".equals(action)) {

                // The state name must be an exact PlayerState constant; a null or unknown name
                // makes valueOf throw.
                String stateName = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.STATE");
                intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {

                    case Preparing: {

                        if (null != audioService) {

                            // The title is updated as soon as preparation starts, and the time
                            // shows 0:00 until playback reports a position.
                            setTrackTitle(audioService.getNowPlayingText());

                        }

                        // Preparing counts as on, so the pause button shows while a track loads.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (null != seekBar) {

                            seekBar.setProgress(0);

                        }

                        setCurrentTime("0:00");

                        break;

                    }

                    case Stopped: {

                        // seekBar is nulled in onStop, so it is looked up again here.
                        if (null == seekBar) {

                            // Try to get it.

                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        }

                        if (null != seekBar) {

                            seekBar.setProgress(0);

                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A real title left from playback is cleared on stop; the no_track text
                        // stays.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {

                            setTrackTitle("");

                        }

                        break;

                    }

                    case Playing: {

                        // refreshControls sets the seek range and restarts the one-second progress
                        // loop.
                        refreshControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    }

                    case Paused: {

                        updatePlayPauseButtons(false);

                        // The paused time display blinks until another state calls stopBlinking.
                        if (null != blinker)
                            blinker.start();

                        break;

                    }

                    default: {

                        break;

                    }

                }

                // Every state change also redraws the rows, since they show each track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {

                    adapter.notifyDataSetChanged();

                }

            } else if ("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED".equals(action)) {

                if (null != seekBar) {

                    // A missing position extra moves the seek bar to 0.
                    int position = intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));

                }

            } else if ("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text becomes the no_track string; while stopped, any text
                // becomes empty unless the status is already no_track.
                if ((null == nowPlaying) || (nowPlaying.length() == 0)) {

                    nowPlaying = getString(R.string.no_track);

                } else if ((audioService != null)
                        && audioService.getState() == AudioService.PlayerState.Stopped) {

                    if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {

                        nowPlaying = "";

                    }

                }

                setTrackTitle(nowPlaying);

            } else if ("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do.

            } else if ("com.cyrevik.kissass_anbya2.broadcast.ERROR".equals(action)) {

                // Error messages replace the track title; a null message changes nothing.
                String error = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE");

                if (null != error) {

                    setTrackTitle(error);

                }
            }
        }

    }

    // MARK: - SetRingtoneService Receiver

    /**
     * This is a Receiver for getting updates from a SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET".equals(action)) {

                "com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR".equals(action);

            }

        }

    }

    /**
     * This is a Receiver for getting updates from a PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the manager service's results; LOADED and EXPANDED both replace the playlist
            // while keeping the user's shuffle and repeat settings.
            String action = intent.getAction();

            if ("com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playNow;

                // playNow is false when no service is bound or the service holds another non-null
                // list; a service with no list or this same list gets the new one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playNow = false;
                }
                else {
                    playNow = true;
                }

                // The modes are read before the swap, since getRepeatMode and getShuffleMode fall
                // back to the playlist field.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();

                Playlist.PlaylistMode oldShuffleMode = getShuffleMode();

                // The manager hands over the loaded list through a static slot rather than the
                // intent.
                Playlist loadedPlaylist = Audio23996_PlaylistManager.getLoadedPlaylist();

                if (null != loadedPlaylist) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldShuffleMode;

                    // This is shared with AudioService. If the two were playing the same
                    // file, then they need to remain in sync.

                    selectSameTrack(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved again, now holding the current modes and selection.
                    savePlaylist();

                    // Hands the list to the service even when selectSameTrack already has.
                    if (playNow) {

                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;

                    }

                    // Controls are redrawn after the swap so they reflect the new list.
                    refreshControls();

                    if (audioService != null && isPlayingCurrent() &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            }

            else if ("com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
                // File not found. Start expanding it.

                expandPlaylist();

            }

            else if ("com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same rule as for LOADED: no service, or a service on another list, means the new
                // list is not handed over.
                boolean playNow;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playNow = false;
                }
                else {
                    playNow = true;
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();

                Playlist.PlaylistMode oldShuffleMode = getShuffleMode();

                // The expanded list comes through the same static slot as a loaded one.
                Playlist loadedPlaylist = Audio23996_PlaylistManager.getLoadedPlaylist();

                if (null != loadedPlaylist) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldShuffleMode;

                    // This is shared with AudioService. If the two were playing the same
                    // file, then they need to remain in sync.

                    selectSameTrack(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    if (playNow) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                    }

                }

                // The spinner stops only after an expansion finishes, successful or not.
                stopRefreshSpin();

            }

            else if (!"com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only the ERROR action reaches this branch; a SAVED broadcast is ignored.
                String stateName = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS");

                if (null != stateName) {

                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);

                    switch (state) {

                        case ERROR_LOADING:
                        case ERROR_SAVING: {

                            break;

                        }

                        // Only an expansion error needs the spinner stopped; loading and saving
                        // errors change nothing here.
                        case ERROR_EXPANDING: {

                            stopRefreshSpin();

                            break;

                        }

                        default: {

                            break;

                        }

                    }

                }
            }
        }

    }

    // MARK: - Music Functionality

    /**
     * The blink controller
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        // Each run flips the current time view between visible and invisible; the BlinkController
        // sets the timing.
        @Override
        public final void run() {

            if (null != currentTimeView) {

                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);

                // The flag flips only when the view exists, so a missing view leaves the phase
                // unchanged.
                blinkVisible = !blinkVisible;

            }

        }

    });

    /**
     * The blink visibility control
     */
    private boolean blinkVisible = false;

    /**
     * Refreshes the playback controls and starts the progress updates.
     */
    private void refreshControls() {

        // The seek bar is looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // Active controls need a bound service playing this playlist; otherwise everything
            // resets to the no-track state.
            if ((audioService != null) && isPlayingCurrent()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    // The seek range is set to the track duration, so seek positions share the
                    // duration's units.
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The title is filled from the service only if none is shown yet or the
                    // no_track text is shown.
                    if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());

                    }

                    int position = audioService.getPosition();

                    // A position of -1 means unknown, shown as 0:00.
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));

                    }

                    else {

                        seekBar.setProgress(0);
                        setCurrentTime("0:00");

                    }

                    // A duration of -1 means unknown, shown as 0:00.
                    duration = audioService.getDuration();

                    if (duration != -1) {

                        setTotalTime(TimeFormatter.format(duration));

                    }

                    else {

                        setTotalTime("0:00");

                    }

                    // Starts the one-second progress loop only for a track that is playing.
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);

                    }

                }

                else {

                    // An unprepared track shows no progress.
                    seekBar.setProgress(0);

                }

                // A new listener replaces the previous one on each call, so only one handles
                // drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromTouch) {

                        // Only user drags seek; programmatic setProgress calls from the progress
                        // loop do not.
                        if (fromTouch) {

                            if (audioService != null) {

                                // The seek goes to the service only while it still plays this
                                // playlist, but the time text follows the drag either way.
                                if (isPlayingCurrent()) {

                                    audioService.seekTo(progress);

                                }

                                setCurrentTime(TimeFormatter.format(progress));

                            }

                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // Shows pause or play to match the service state.
                updatePlayPauseButtons(audioService.isPlaying());

            }

            else {

                // With nothing of this list playing, the seek bar is disabled and every display
                // returns to its empty state.
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {

                    adapter.notifyDataSetChanged();

                }

            }
        }

    }

    /**
     * Stops the blink.
     */
    private void stopBlinking() {

        // The blink is stopped only when the time view exists, and the view is left visible so it
        // is not stuck hidden mid-blink.
        if (null != blinker) {

            if (null != currentTimeView) {

                blinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);

            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            // Play hands this playlist to the service and starts the selected track, or index 0
            // when there is no playlist.
            if (id == R.id.play) {

                if (null != audioService) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio23996.this, audioService.getClass());

                    // getCurrentIndex is sent unchanged as the track index.
                    intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String eventPrefix = getEventPrefix();
                    String activityTitle = getActivityTitleForAnalytics();

                }

            }

            else if (id == R.id.pause) {

                // Pause and stop are sent only to a bound service.
                if (null != audioService) {

                    this.startService(new Intent(
                        audioService.getPauseAction(), null,
                        Audio23996.this, audioService.getClass()));

                }

            }

            else if (id == R.id.stop) {

                if (null != audioService) {

                    this.startService(new Intent(
                        audioService.getStopAction(), null,
                        Audio23996.this, audioService.getClass()));

                }

            }

            else if (id == R.id.prev) {

                // While the service plays this list, previous is sent to it; otherwise only the
                // selection in the local list moves back.
                if (isPlayingCurrent()) {

                    this.startService(new Intent(
                        audioService.getPreviousAction(), null,
                        Audio23996.this, audioService.getClass()));

                } else {

                    if (null != playlist) {

                        // Moves the selection only; nothing starts playing until the user presses
                        // play.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter) {

                            adapter.notifyDataSetChanged();

                        }

                    }

                    else {

                        // No playlist.

                        Toast.makeText(Audio23996.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                    }

                }

            }

            else if (id == R.id.next) {

                // Same split as previous; a local advance uses the MANUAL reason.
                if (isPlayingCurrent()) {

                    this.startService(new Intent(
                        audioService.getNextAction(), null,
                        Audio23996.this, audioService.getClass()));

                } else {

                    if (null != playlist) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter) {

                            adapter.notifyDataSetChanged();

                        }

                    }

                    else {

                        // No playlist.

                        Toast.makeText(Audio23996.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                    }

                }

            }

            else if (id == R.id.indicator_shuffle) {

                // The shuffle mode indicator is a toggle, so make it do the reverse.

                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {

                    // The shuffle indicator toggles between the two modes and shows a toast
                    // describing the new one.
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));

                }

            }

            else if (id == R.id.indicator_repeat) {

                // The repeat mode indicator cycles from off to single to all and back
                // to off again.

                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast for each.
                switch (repeatMode) {

                    case OFF: {

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;

                    }

                    case ONE_TRACK: {

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        break;

                    }

                    case ALL_TRACKS: {

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;

                    }

                    default: {

                        break;

                    }

                }

            }

        }

    }

    /**
     * The user's shuffle mode set preference
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Shows either the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean on) {

        // Pause shows only if the caller says on and this playlist is the service's; in every
        // other case play shows. For example, on true while the service plays another list still
        // shows play.
        boolean playing;

        if (on && this.isPlayingCurrent()) {

            playing = true;

        }

        else {

            playing = false;

        }

        // Buttons are looked up lazily, so this works whether or not onCreate found them.
        if (null == playButton) {

            playButton = (ImageButton) findViewById(R.id.play);

        }
        
        if (null != playButton) {

            // Exactly one of the two buttons is visible at a time.
            if (playing) {

                playButton.setVisibility(View.GONE);

            }

            else {

                playButton.setVisibility(View.VISIBLE);

            }

        }
        
        if (null == pauseButton) {

            pauseButton = (ImageButton) findViewById(R.id.pause);

        }

        if (null != pauseButton) {

            if (playing) {

                pauseButton.setVisibility(View.VISIBLE);

            }

            else {

                pauseButton.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Handler for posting work to the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The repeat setting key.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Sets the repeatMode of the currently bound audio service and playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The mode goes to the service, the playlist, the icon and the preferences, in that order,
        // so all four agree.
        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);

        }

        if (playlist != null) {

            playlist.repeatMode = repeatMode;

        }

        updateRepeatIcon(repeatMode);

        // Remember it.

        SharedPreferences preferences = getPrefs();

        if (null != preferences) {

            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor) {

                // Stored by enum name in the file from getPrefs, where getRepeatMode reads it
                // back.
                editor.putString(REPEAT_MODE, repeatMode.name());

                // commit writes the preference before returning.
                editor.commit();

            }

        }

        // Menu selections pass a null message and so show no toast.
        if ((message != null) && (message.length() > 0)) {

            showToast(message);

        }

    }

    /**
     * Updates the repeat mode indicator from the setting in effect.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        // The repeat indicator is an ImageView lookup of the same button used for clicks.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            int color;

            switch (repeatMode) {

                // OFF shows the plain repeat icon in secondaryColor.
                case OFF: {

                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    color = secondaryColor;

                    break;

                }

                // ONE_TRACK shows the repeat-one icon in primaryColor.
                case ONE_TRACK: {

                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));

                    color = primaryColor;

                    break;

                }

                case ALL_TRACKS: {

                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    // A color filter from the theme's colorPrimary attribute is set first.
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));

                    color = primaryColor;

                    break;

                }

                default: {

                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    return;

                }

            }

            // This SRC_IN filter is the last one set, so ONE_TRACK and ALL_TRACKS end tinted with
            // primaryColor and OFF with secondaryColor.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Sets the shuffleMode of the currently bound audio service and playlist.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {

        // The local list is reshuffled on every switch to SHUFFLE, including when it was already
        // shuffled.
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

        if (null != servicePlaylist) {

            servicePlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {

                // The service's list is shuffled only if sharesOrderWith reports it does not share
                // its order with this list, so one ordering is not shuffled a second time.
                if ((null == playlist) || !servicePlaylist.sharesOrderWith(playlist)) {

                    servicePlaylist.shuffle();

                }

            }

        }

        // The icon follows the new mode at once, before the preference is written.
        updateShuffleIcon(mode);

        // Remember it.

        SharedPreferences preferences = getPrefs();

        if (null != preferences) {

            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor) {

                // Stored by enum name next to the repeat mode in the getPrefs file.
                editor.putString(PLAYLIST_MODE, mode.name());

                editor.commit();

            }

        }

        if ((message != null) && (message.length() > 0)) {

            showToast(message);

        }

    }

    /**
     * Updates the shuffle mode indicator from the setting in effect.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {

        // SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE keeps the current drawable
        // and only takes primaryColor.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {

            int color;

            switch (mode) {

                case SEQUENTIAL: {

                    imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                    color = secondaryColor;

                    break;

                }

                case SHUFFLE: {

                    color = primaryColor;

                    break;

                }

                default: {

                    imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    return;

                }

            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }

    }

    /**
     * Gets the stored repeat mode.
     * 
     * @return Repeat Mode.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // The stored preference wins; the playlist and service fallbacks apply only when no
        // preferences object is returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();

        if (null != preferences) {

            // OFF is the default for a fresh install; a stored name that is not a RepeatMode
            // constant makes valueOf throw.
            String modeName = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeName);

        }

        if (null == repeatMode) {

            if (playlist != null) {

                return playlist.repeatMode;

            }

            if (audioService != null) {

                return audioService.getRepeatMode();

            }

            // With no preferences, playlist or service, the mode is OFF.
            repeatMode = Playlist.RepeatMode.OFF;

        }

        return repeatMode;

    }

    /**
     * Gets the stored shuffle mode.
     * 
     * @return Shuffle Mode.
     */
    private Playlist.PlaylistMode getShuffleMode() {

        // Same lookup order as getRepeatMode: preference, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.PlaylistMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();

        if (null != preferences) {

            // SEQUENTIAL is the default; an unknown stored name makes valueOf throw.
            String modeName = preferences.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());

            shuffleMode = Playlist.PlaylistMode.valueOf(modeName);

        }

        if (null == shuffleMode) {

            if (playlist != null) {

                return playlist.playlistMode;

            }

            if (audioService != null) {

                return audioService.getPlaylistMode();

            }

            shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;

        }

        return shuffleMode;

    }

    /**
     * The player state key
     */
    private static final String PLAYER_STATE = "playerState";

    /**
     * The current track key
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * The list position key
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Looks up the preferences holding the repeat and shuffle settings.
     * 
     * @return SharedPreferences instance.
     */
    private SharedPreferences getPrefs() {

        // A fixed file name is used for the modes, unlike the per-activity file from
        // getPreferences that holds the list position.
        String prefsName = "com.cyrevik.kissass_anbya2.AudioActivity";

        SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        return preferences;

    }

    /**
     * The toast instance.
     */
    private Toast toast = null;

    /**
     * Show a string on the screen via Toast.
     * 
     * @param message The message to be displayed.
     */
    private void showToast(String message) {

        // Null and empty messages are ignored.
        if (message != null) {

            if (message.length() > 0) {

                // One Toast is reused, with its text replaced before each show.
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

    /**
     * Saves the list position and the playlist state.
     */
    private void savePlaylistState() {

        // Records the first fully visible row, the player state and the current track in this
        // activity's own preferences.
        if (null != layoutManager) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if (index == -1) {

                index = 0;

            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (null != preferences) {

                SharedPreferences.Editor editor = preferences.edit();

                if (null != editor) {

                    editor.putInt(LIST_INDEX, index);

                    // Player state and current track are written only when a playlist exists; the
                    // list index is always written.
                    if (null != playlist) {

                        editor.putString(PLAYER_STATE, playlist.playerState.name());

                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());

                    }

                    editor.commit();

                }

            }
        }

    }

    /**
     * Ensures the given playlist selects the same track as the service is playing, then hands
     * it to the service.
     */
    private void selectSameTrack(Playlist newPlaylist) {

        // Needs both a service and a new list; otherwise nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // Consistency is checked before the index is compared or moved.
                Playlist.checkConsistency();

                // If the service's list equals this activity's current list, the index step is
                // skipped and only the state and hand-over follow.
                if (!servicePlaylist.equalsPlaylist(playlist)) {

                    // A new list that is not the same as the service's list is not handed over at
                    // all.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {

                        return;

                    }

                    // The service list's own index is trusted only when its item there is the item
                    // the service is playing.
                    int position = servicePlaylist.getCurrentIndex();

                    if ((position == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {

                        // Otherwise the new list is searched for the playing item, and then by URL
                        // if that fails.
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (null != audioItem) {

                            position = newPlaylist.indexOf(audioItem);

                            if (position == -1) {

                                // Fall back case - find by URL if possible.

                                position = newPlaylist.indexOf(audioItem.url);

                            }

                        }

                        else {

                            // With no current item there is nothing to match, so the index is left
                            // alone.
                            position = -1;

                        }

                    }

                    // Only a valid index is applied, so a track missing from the new list leaves
                    // its selection as it was.
                    if (newPlaylist.isValidIndex(position)) {

                        newPlaylist.setCurrentIndex(position);

                    }

                }

                // The new list takes the service's player state so its rows match playback.
                newPlaylist.playerState = audioService.getState();

            }

            // Set it into the service.

            audioService.setPlaylist(newPlaylist);

            // startIndex is reset to 0 after each hand-over.
            audioService.startIndex = 0;

        }

    }

    /**
     * Starts the refresh progress indicator, or remembers to do so once the menu item exists.
     */
    private void startRefreshSpin() {

        // With the menu item available the spinner shows at once; otherwise progressWhenReady lets
        // onCreateOptionsMenu start it.
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressWhenReady = false;

        } else {

            progressWhenReady = true;

        }

    }

    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the refresh menu item is needed.
     */
    private boolean needRefreshAction;

    /**
     * Whether the playlist needs a progress spin action when the spin action item is available.
     */
    private boolean progressWhenReady;

    /**
     * Stops the refresh progress indicator.
     */
    private void stopRefreshSpin() {

        // Collapses the action view if the item exists and always clears the pending request.
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        }

        progressWhenReady = false;

    }

    /**
     * The display rotation at creation.
     */
    private int rotation = -1;

    /**
     * Rebinds the playlist to the list adapter, restores the list position and starts any
     * pending auto-play.
     */
    private void refreshList() {

        // Nothing can be shown before the list view exists.
        if (null == recyclerView) {

            return;

        }

        // The first call creates the adapter with this activity as item click and context menu
        // listener; later calls only swap in the current playlist.
        if (null == recyclerView.getAdapter()) {

            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio23996);

            recyclerView.setAdapter(adapter);

        }

        else {

            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (null != adapter) {

                adapter.setPlaylist(playlist);

            }

        }

        // Restore the list position.

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (null != preferences) {

            int position = preferences.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(position);

            }

        }

        // Auto-play needs both the list and the service; without them the request waits for
        // onServiceConnected.
        if ((null == this.playlist) || (null == this.audioService)) {

            return;

        }

        if (autoPlayTrack >= 0) {

            boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());

            // Same rule as onServiceConnected: play only if stopped or paused on another list.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {

                this.playTrackAt(autoPlayTrack);

            }

            autoPlayTrack = -1;

        }

        else {

            // Without a pending auto-play there is nothing to start.
            if (!autoPlayPending) {

                return;

            }

            boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());

            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {

                this.playTrackAt(0);

            }

        }

        // Reached after either auto-play path, so the pending flag is cleared once it has been
        // handled.
        autoPlayPending = false;

    }

    // MARK: - Utility Functionality

    /**
     * Sets the indexed audio track as ringtone, notification or alarm sound.
     */
    private void setAsSound(int itemIndex, int type) {

        // Setting a sound needs mounted external storage; otherwise the toast names the sound kind
        // that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.
                getExternalStorageState())) {

            if (null != playlist) {

                AudioItem audioItem;

                // An invalid index is treated like a missing item.
                if (playlist.isValidIndex(itemIndex)) {

                    audioItem = playlist.getItem(itemIndex);

                } else {

                    audioItem = null;

                }

                if (null != audioItem) {

                    // A live stream cannot become a sound, and the toast names the kind requested.
                    if (audioItem.type.isLiveStream()) {

                        // Live streams cannot be set as a sound.

                        String soundTypeName = getSoundTypeName(type);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName),
                            Toast.LENGTH_LONG).show();

                    } else if ((!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    } else {

                        // Handle this in the service itself.

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);

                    }

                } else {

                    // Could not get selected item.

                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();

                }
            } else {

                // No playlist.

                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();

            }

        }

        else {

            // getSoundTypeName throws IllegalArgumentException for a type that is not alarm,
            // notification or ringtone.
            String soundTypeName = getSoundTypeName(type);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Reached only when canWriteSettings is false, which needs SDK 23 or later, where the system
     * write-settings screen exists.
     */
    private void requestWriteSettingsPermission(int requestCode, int audioIndex) {

        // The request and track are kept across the settings screen so onActivityResult can resume
        // them.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = audioIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {

                // Both buttons share this listener, and the id tells them apart.
                switch (id) {

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Intent to take user to Write Settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app alone.
                        intent.setData(Uri.parse("package:com.cyrevik.kissass_anbya2"));
                        // The result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;

                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Back or a tap outside the dialog drops the pending action, the same as the
                // negative button.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /**
     * Second step after write-settings access: make sure the storage permission is granted, then
     * set the sound.
     */
    private void setSoundWithPermission(int requestCode, int audioIndex) {

        // Recorded before asking, since the answer arrives later in onRequestPermissionsResult.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = audioIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the explanation dialog comes
            // before the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {

                        switch (id) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest is the sound kind, so the result
                                // handler knows which sound to set.
                                ActivityCompat.requestPermissions(Audio23996.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);

            }

        } else {

            // Permission has already been granted.

            switch (requestCode) {

                // With the permission already held, the matching sound is set at once.
                case (RINGTONE_SOUND_PERMISSION_REQUEST): {

                    setAsSound(audioIndex, RingtoneManager.TYPE_RINGTONE);

                    break;

                }

                case (NOTIFICATION_SOUND_PERMISSION_REQUEST): {

                    setAsSound(audioIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                }

                case(ALARM_SOUND_PERMISSION_REQUEST): {

                    setAsSound(audioIndex, RingtoneManager.TYPE_ALARM);

                    break;

                }

                default: {

                    break;

                }

            }

            // Cleared at once, since no asynchronous answer is expected on this path.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;

        }

    }

    /**
     * One click listener serves both buttons; the cancel listener covers back presses and taps
     * outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder dialogBuilder
            = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

        AlertDialog dialog = dialogBuilder.create();

        dialog.show();

    }

    private boolean canWriteSettings() {

        // Below SDK 23 there is no separate write-settings permission, so the result is true.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {

            result = Settings.System.canWrite(this);

        }

        return result;

    }

    private boolean hasTelephony() {

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        boolean result = true;

        TelephonyManager telephonyManager
            = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {

            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {

                result = false;

            }

        }

        return result;

    }

    /**
     * Maps a RingtoneManager type to its display string for toasts.
     */
    private String getSoundTypeName(int type) {

        int resource;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            default:
                // Any other type is a caller error and throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resource);

    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses, then the URL if
     * allowed, all wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String nowPlayingText = "";

        if (null != audioItem) {

            String titleText = audioItem.title;

            // With no title the URL alone is used, without details or a URL suffix.
            if ((null == titleText) || (titleText.length() <= 0)) {

                titleText = audioItem.url;

                if ((null != titleText) && (titleText.length() > 0)) {

                    nowPlayingText = titleText;

                }

            }

            else {

                // Append artist, album and year where available.

                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.year;

                boolean artist, album, year;

                if((null != artistText) && (artistText.length() > 0)) {
                    artist = true;
                }
                else {
                    artist = false;
                }

                if((null != albumText) && (albumText.length() > 0)) {
                    album = true;
                }
                else {
                    album = false;
                }

                if((null != yearText) && (yearText.length() > 0)) {
                    year = true;
                }
                else {
                    year = false;
                }

                // Present details are joined with commas in one bracket; for example, title
                // "Song", artist "A" and year "1999" with no album give "Song (A, 1999)".
                if(artist || album || year) {

                    titleText += " (";

                    if(artist) {

                        titleText += artistText;

                        if(album) {

                            titleText += ", " + albumText;

                            if(year) {

                                titleText += ", " + yearText;

                            }

                        }

                        else {

                            if(year) {

                                titleText += ", " + yearText;

                            }

                        }

                    }

                    else if(album) {

                        titleText += albumText;

                        if(year) {

                            titleText += ", " + yearText;

                        }

                    }

                    else if(year) {

                        titleText += yearText;

                    }

                    titleText += ")";

                }

                // The URL is appended with a space only on the titled path and only when showUrl
                // allows it.
                if (audioItem.showUrl()) {

                    if (titleText.length() > 0) {

                        titleText += " ";

                    }

                    titleText += audioItem.url;

                }

                nowPlayingText = titleText;

            }

        }

        // Even an empty result is passed into listening_to, so the return value always comes from
        // that format string.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;

    }

    /**
     * Sets the track title.
     *
     * @param title the title to set
     */
    private void setTrackTitle(String title) {

        // statusText is the source for onSaveInstanceState and for the no_track comparisons
        // elsewhere, so it is updated before the view.
        statusText = title;

        // The view is looked up lazily because onStop and playTrackAt clear it.
        if (null == trackTitleView) {

            trackTitleView = (TextView) findViewById(R.id.track_title);

        }

        if (null != trackTitleView) {

            trackTitleView.setText(title);

        }

    }

    private void setCurrentTime(String time) {

        // Looked up lazily; stopBlinking and the blinker also need this reference.
        if (null == currentTimeView) {

            currentTimeView = (TextView) findViewById(R.id.time_current);

        }

        if (null != currentTimeView) {

            currentTimeView.setText(time);

        }

    }

    private void setTotalTime(String time) {

        // Looked up lazily on first use.
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }

    }

    /**
     * -1 means take the primary color from the toolbar theme; any other value is used as given.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            int style = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute and a -1 argument, primaryColor keeps its previous
            // value.
            if (style != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, style));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        // The secondary color defaults to the primary and is then replaced by the theme's
        // secondary text color when a toolbar theme exists.
        secondaryColor = primaryColor;

        {
            int style = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, style), primaryColor);
            }
        }

        {
            // Play, pause, previous, next and both time labels take primaryColor; the shuffle and
            // repeat indicators take secondaryColor.
            ImageView imageView = (ImageView) findViewById(R.id.play);

            if (null != imageView) {

                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

            }

        }

        {
            ImageView image = (ImageView) findViewById(R.id.pause);

            if (null != image) {

                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

            }

        }

        {
            TextView title = (TextView) findViewById(R.id.track_title);

            if (null != title) {

                title.setTextColor(primaryColor);

            }

        }

        {
            TextView currentTime = (TextView) findViewById(R.id.time_current);

            if (null != currentTime) {

                currentTime.setTextColor(primaryColor);

            }

        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.prev);

            if (null != imageView) {

                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

            }

        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.next);

            if (null != imageView) {

                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

            }

        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

            if (null != imageView) {

                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

            }

        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

            if (null != imageView) {

                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

            }

        }

        {
            TextView totalTime = (TextView) findViewById(R.id.time_total);

            if (null != totalTime) {

                totalTime.setTextColor(primaryColor);

            }

        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onToolbarSwatchReady(int colorToUse, int colorToUseOnText) {

        // -1 means no swatch; the controls background then keeps its color while the text color is
        // still applied.
        if (colorToUse != -1) {

            swatchColor = colorToUse;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (null != controlsLayout) {
                // The swatch is kept in swatchColor and used as the controls background.
                controlsLayout.setBackgroundColor(swatchColor);
            }

        }

        // A -1 text color sends applyThemeColors back to the toolbar theme.
        applyThemeColors(colorToUseOnText);

    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Plays the track at the desired index of the current playlist.
     *
     * @param index the index to play
     */
    private void playTrackAt(int index) {

        // The index is set in the playlist before the item is fetched through the adapter, so the
        // row and the selection agree.
        if (null != playlist) {

            playlist.setCurrentIndex(index);

        }

        // recyclerView must exist; the item comes from the adapter, and a null item means nothing
        // is played.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (null != adapter) {

            audioItem = adapter.getItem(index);

        }

        if ((null != audioItem) && (null != audioService)) {

            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;

            audioService.setAutoStart(false);

            // The play action plus a track index tells the service which row to start.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so setTrackTitle looks the view up again.
            trackTitleView = null;

            // Unbound, the same play intent is used to bind; onServiceConnected then draws the
            // controls.
            if (!serviceBound) {

                serviceBinding = true;

                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

                return;

            }

            // Already bound, the controls are redrawn at once.
            refreshControls();

        }

    }


    /**
     * The list is put in the manager's static slot before SAVE is sent, since the service reads it
     * from there.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
            "com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.action.SAVE", null, this, Audio23996_PlaylistManager.class);

        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME",
            "Audio23996_playlist.json");

        // Any other list held in the slot is replaced.
        Audio23996_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);

    }


    /**
     * Sends the resource array ids and a seed list to the manager; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
            "com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio23996_PlaylistManager.class);

        // The seed list takes the stored shuffle and repeat modes and the class name as id, like
        // the fixed list in onCreate.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.name = "Audio23996/playlist_234847_62321_23996";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playlistMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = this.getClass().getName();

        Audio23996_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio23996_track_files);

        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio23996_track_titles);

        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio23996_track_descriptions);

        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio23996_track_types);

        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME",
            "Audio23996_playlist.json");

        // SAVE_AFTER_EXPANDING is true, so the expanded list is written to the JSON file.
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PlaylistManagerReceiver gets EXPANDED or an expansion error.
        startRefreshSpin();

    }

    /**
     * The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent(
            "com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.action.LOAD", null, this, Audio23996_PlaylistManager.class);

        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME",
            "Audio23996_playlist.json");

        // maxAge is passed unchanged, in milliseconds, for the manager to apply.
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);

    }


    /**
     * True only when the service is bound and its playlist is the same as this activity's list;
     * most playback controls and broadcasts check this first.
     */
    private boolean isPlayingCurrent() {

        return ((null != this.audioService) && (null != this.playlist)
            && this.playlist.isSameAs(this.audioService.getPlaylist()));

    }

}
