/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * it from string-array resources, and saving it back to a file. onHandleIntent picks the job from
 * the intent action, which is the shared prefix plus a suffix. Each job records its progress
 * through setStatus, which also writes the status name to a private SharedPreferences file so the
 * static readers can query it, and reports its result as a local broadcast. The last loaded or
 * expanded playlist is kept in a static field, so expand and save requests work on whatever an
 * earlier load or expansion left there. A cancel action is handled in onStartCommand on the main
 * thread, where it flags the active loader and expander.
 */
package com.cyrevik.kissass_anbya2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load, expand and save a playlist.
 */
public class Audio24003_PlaylistManager extends IntentService {

    /**
     * Set only by a cancel intent in onStartCommand on the main thread and read on the worker
     * thread, hence volatile. Nothing resets it, so it stays set for every later request this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save so that onStartCommand and onDestroy, on another thread, can
     * mark the running job cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate and used for every result broadcast, which stays inside the app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Suffixes such as action.LOAD or broadcast.ERROR are appended to this to form every action
     * and broadcast name.
     */
    private static final String actionPrefix = "com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager.";
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError puts its name into the
     * error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance. A successful load or expansion sets it, and the
     * expand and save actions read it.
     */
    private static Playlist loadedPlaylist = null;

    public Audio24003_PlaylistManager() {
        super("Audio24003_PlaylistManager");
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age extra is 0, which loadPlaylist
     * treats as no age limit.
     */
    static Intent createLoadIntent(Context Output, String outputs) {
        final Intent actions = new Intent(Output, Audio24003_PlaylistManager.class);
        actions.setAction(actionPrefix + "action.LOAD");
        actions.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", outputs);
        actions.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return actions;
    }


    /**
     * Reads the playlist from the given file, unless it is older than the given maximum age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader == null) {
            return playlist;
        }

        try {
            // The time is taken before load, so age is measured from the start of the load.
            long now = System.currentTimeMillis();
            // The age test uses a time taken before load. For example, with now 10,000 and
            // lastModified 4,000 the age is 6,000 ms. A 24-hour limit accepts it, while a 5,000 ms
            // limit marks it STALE.
            loader.load(this, fileName);
            // A cancelled or failed load returns null without a new status, so the caller's
            // LOADING status is what a later broadcast reports.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            long age = now - loader.lastModified;
            // A negative age, meaning the file is dated after now, is rejected unless maxAgeMillis
            // is 0 or less.
            if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                playlist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

            } else {
                this.setStatus(PlaylistStatus.STALE);
            }

        } catch (FileNotFoundException exception) {
            // A missing file gets its own status, separate from other IOExceptions, so receivers
            // can tell the cases apart from the STATUS extra.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // The status name is stored under the key STATUS. commit writes synchronously, so
        // readStatus sees the new value once this returns.
        SharedPreferences prefs = this.getSharedPreferences("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    // This service also maintains a general PlaylistStatus in shared preferences.
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.cyrevik.kissass_anbya2.Audio24003.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String statByName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Stored values come from PlaylistStatus.name() in setStatus, so valueOf maps them
            // back to the same constant.
            result = PlaylistStatus.valueOf(statByName);
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted value, so they reflect the last setStatus call even after
     * the service instance has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }



    /**
     * Saves the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips the save and falls through to
        // ERROR_SAVING below.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing. It is kept in the field so a cancel or
            // onDestroy can reach it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }

            try {
                Intent savedIntent = new Intent();
                this.loader.save(this, fileName);
                PlaylistStatus savedStatus = PlaylistStatus.SAVED;
                // SAVED is set only after save returns without throwing. The broadcast then
                // carries the file name.
                this.setStatus(savedStatus);
                savedIntent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(savedIntent);
                // Returning here skips the error path that follows the if block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the preconditions fail or save throws an IOException. The error broadcast
        // carries the file name, which may be null.
        PlaylistStatus e = PlaylistStatus.ERROR_SAVING;
        this.setStatus(e);
        this.broadcastError(fileName, null);
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent actions = new Intent();
        actions.setAction(actionPrefix + "broadcast.ERROR");
        actions.addCategory("android.intent.category.DEFAULT");
        // The status name is read from the field, so callers must set the status before calling
        // this method.
        actions.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            actions.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            actions.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(actions);
    }

    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcastManager is ready for every
        // job.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone. Otherwise a loader that is still
        // loading or saving is marked cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL takes effect while onHandleIntent is busy. The
        // intent still goes to super, which queues it for onHandleIntent like any other.
        if (intent != null && (actionPrefix + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ((actionPrefix + "action.LOAD").equals(action)) {
            // condition for loading
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME");
            // Without this extra, the maximum age defaults to 86,400,000 ms, which is 24 hours.
            long maxAge = intent.getLongExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist loaded = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            } else {
                // load playlist
                loaded = this.loadPlaylist(filename, maxAge);
                // A result is reported only if no cancel flag was raised, whether on the service,
                // the loader or the expander. Otherwise the load ends as CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (loaded != null) {
                        if (loaded != null) {
                            final Intent actions = new Intent();
                            actions.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                            actions.addCategory("android.intent.category.DEFAULT");
                            // The static field is updated before the broadcast, so receivers
                            // calling getLoadedPlaylist get the new playlist.
                            loadedPlaylist = loaded;
                            actions.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", filename);
                            actions.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", loaded.localBroadcast);
                            this.broadcastManager.sendBroadcast(actions);
                        }
                    } else {
                        // A null result is reported with the current status as the reason, for
                        // example NOT_FOUND, STALE, ERROR_LOADING, or LOADING after a failed load.
                        final Intent actions = new Intent();
                        actions.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                        actions.addCategory("android.intent.category.DEFAULT");
                        actions.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS", status.name());
                        actions.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(actions);
                    }
                } else { // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
        } // end of action loading

        else if ((actionPrefix + "action.EXPAND").equals(action)) {
            // Expanding a playlist.
            setStatus(PlaylistStatus.EXPANDING);
            // The source comes from the static field. If it is null, the block falls through to
            // ERROR_EXPANDING with no ids.
            Playlist source = loadedPlaylist;
            expand:
            {
                if (source != null) {
                    String playlistId = source.localBroadcast;
                    int resIdFiles = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDesc = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTypes = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAfter = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME");
                    // Saving requires SAVE_AFTER_EXPANDING to be true and a non-empty name. A
                    // missing (null) name passes this test, and savePlaylist then ends with
                    // ERROR_SAVING.
                    boolean save = !"".equals(saveAfter) && intent.getBooleanExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (!cancelled) {
                        if (source != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander is stored in the field so that onStartCommand or
                                // onDestroy can cancel it while expand runs.
                                this.expander = new Playlist.PlaylistExpander(source.localBroadcast, source.currentFileName);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(resIdFiles);
                                    String[] titles = resources.getStringArray(resIdTitles);
                                    String[] descriptions = resources.getStringArray(resIdDesc);
                                    String[] trackTypes = resources.getStringArray(resIdTypes);
                                    Playlist.PlaylistExpander px = this.expander;
                                    // The expander keeps the source playlist's modes and owner
                                    // id when expand receives the resource arrays.
                                    px.loadMode = source.loadMode;
                                    px.playlistMode = source.playlistMode;
                                    px.repeatMode = source.repeatMode;
                                    px.id = source.id;
                                    expanded = px.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // A cancel received before expansion is reported with the source id. The
                        // break then skips the fallback error at the end of the block.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.localBroadcast);
                        break expand;
                    }
                    // This catches a cancel that arrived while expand was running. In that case
                    // the result is discarded as CANCELLED_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, before the static field
                            // is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(source);
                            if (expanded != null) {
                                final Intent actions = new Intent();
                                actions.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                                actions.addCategory("android.intent.category.DEFAULT");
                                loadedPlaylist = expanded;
                                actions.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", expanded.localBroadcast);
                                this.broadcastManager.sendBroadcast(actions);
                            }
                            // The save comes after the PLAYLIST_EXPANDED broadcast, so receivers
                            // hear of the expansion before PLAYLIST_SAVED or the save error.
                            if (save) {
                                this.savePlaylist(expanded, saveAfter);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    // Leaving the labeled block here keeps the fallback error below for the case
                    // where the source is null.
                    break expand;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        // Saving a playlist.
        else if ((actionPrefix + "action.SAVE").equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last load or expansion stored. If that is null, savePlaylist
            // reports ERROR_SAVING.
            Playlist toSave = loadedPlaylist;
            savePlaylist(toSave, intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME"));
        } else (actionPrefix + "action.CANCEL").equals(action);
    }
}
