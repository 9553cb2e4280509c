/*
 * Runs playlist load, expand and save jobs on a background worker, driven by intents whose action
 * names share one prefix, and reports each outcome through local broadcasts. Each job records its
 * phase as a PlaylistStatus, both in a field and in private shared preferences, so static helpers
 * can query the phase from any context without a service instance. A playlist that loads or
 * expands successfully is kept in a static field that later expand and save intents read, so a
 * load normally comes before an expand or save. A cancel intent is caught in onStartCommand before
 * it is queued, and it flags the current loader and expander through volatile fields that the
 * worker thread checks.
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
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread; the fields shared between them are volatile for that reason.
 */
public class Audio23999_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from getPrefix(), which returns a literal, so
     * calling it from these static initializers does not depend on field order.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the actions, so senders must use these constants
     * rather than build names from getPrefix().
     */
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_FILENAME = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_STATUS = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS";

    static public final String EXTRA_PLAYLIST_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_FILES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static private final String SHARED_PREFS = "com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager";
    static private final String SHARED_PREFS_STATUS_KEY = "STATUS";

    /**
     * This value is used as maxAge only when a load intent carries no max-age extra;
     * createLoadIntent always supplies 0, which turns the staleness check off.
     */
    static private final long MAX_PLAYLIST_AGE_MILLISECS = 86400000;   // 24 hours

    /**
     * Because the field is static, it outlives any one service instance and is visible to other
     * code in the process; a successful load, a successful expand and setSharedPlaylist write it.
     */
    static private Playlist sharedPlaylist;

    /**
     * A new instance is created for every load and save, and onStartCommand and onDestroy read it
     * on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only a cancel intent sets this, and nothing in this class resets it, so once it is set every
     * later load or expand on this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value that setStatus wrote to preferences; onDestroy and broadcastError read
     * this copy instead of the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio23999_PlaylistManager() {
        super("Audio23999_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file whatever its modification time; the
     * caller still has to start the service with this intent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio23999_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist file into the loader.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        // Returns null when the load is cancelled or fails, when the file is stale or
        // missing, or when it can't be read. Only a FRESH read is handed to AudioService.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startMillis = System.currentTimeMillis();
                loader.load(this, path);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                // A playlist older than maxAge (or dated in the future) is stale.
                final long age = startMillis - loader.lastModified;
                // Age is measured from startMillis, taken before the read, so time spent loading
                // does not count. For example, with maxAge 86400000 and a file modified 25 hours
                // earlier, age is 90000000, which is more than maxAge, so the status becomes STALE
                // and null is returned. A maxAge of 0 or less skips the check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // or it would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus in any instance of the service, and returns
     * UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY)) {
            final String nameInPrefs = prefs.getString(SHARED_PREFS_STATUS_KEY, status.name());
            status = PlaylistStatus.valueOf(nameInPrefs);
        }
        return status;
    }

    /**
     * Returns a literal, so the static action constants can call it while the class is being
     * initialized.
     */
    public static String getPrefix() {
        return "com.cyrevik.kissass_anbya2.Audio23999.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next expand or save intent works on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name fails at once with ERROR_SAVING and an
        // error broadcast, before SAVING is ever recorded.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a fresh loader so that onDestroy and a cancel can reach it
        // through the loader field while it writes.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                // Notify that the playlist was saved.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so static
     * readStatus callers already see the new phase when any later broadcast is sent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, which carries the status current at call
     * time, so callers set the failure status first; the file name and id extras are added only
     * when they are non-null.
     */
    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the parsed instance of the shared playlist currently in memory.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These static checks rely only on the persisted status, so they reflect the last status
     * written whether or not the service is currently running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = readStatus(ctx);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = readStatus(ctx);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because onHandleIntent, savePlaylist and
        // broadcastError all send through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader, unless it is saving already.
        boolean doCancel = false;
        // A save in progress is left to finish. Otherwise a loader that is still loading or saving
        // is marked CANCELLED by setting its state directly.
        if (status == PlaylistStatus.SAVING) {
            doCancel = false;
        }
        else if (loader != null && (loader.isLoading() || loader.isSaving())) {
            doCancel = true;
        }
        if (doCancel) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the expander if it is still working.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            /*
             * LOAD
             */
            setStatus(PlaylistStatus.LOADING);
            // Determine the file containing the playlist.
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Get the max age in milliseconds.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    MAX_PLAYLIST_AGE_MILLISECS);
            // The 24-hour default applies only when the extra is absent; the 0 from
            // createLoadIntent means there is no age limit.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Cancellation is checked after loadPlaylist returns, so a cancel that arrives during
            // the read overrides a successful result and is reported as CANCELLED_LOADING instead
            // of a loaded broadcast.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // Send a broadcast signal with the new playlist.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on success, so a failed or stale load
                    // leaves the previous one in place.
                    sharedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.localBroadcast);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else {
                // Notify recipient that the load failed.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                // still LOADING when the loader reported a failure without throwing.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            /*
             * EXPAND
             */
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist from the last successful load or expand, or from
            // setSharedPlaylist. With none, it fails at once with ERROR_EXPANDING and no id.
            Playlist playlist = sharedPlaylist;
            if (playlist != null) {
                final String id = playlist.localBroadcast;
                Resources res = null;
                // Four string-array resource ids are passed to expand as files, titles,
                // descriptions and track types; a missing extra defaults to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null name keeps the extra's value, and
                // savePlaylist then fails with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(fileName) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Expand the playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.localBroadcast);
                    return;
                }
                else if (playlist != null && (res = getResources()) != null) {
                    // Create a playlist expander.
                    expander = new Playlist.PlaylistExpander(playlist.localBroadcast,
                            playlist.currentFileName);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expander copies the modes and id of the source playlist, so the
                        // built result keeps them.
                        expander.loadMode = playlist.loadMode;
                        expander.playlistMode = playlist.playlistMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.id = playlist.id;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // The expander may have been cancelled while it was working.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // Send a broadcast signal with the expanded playlist.
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, so a
                        // receiver that calls getSharedPlaylist gets the new one.
                        sharedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.localBroadcast);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Saving runs synchronously on this worker thread after the expanded
                    // broadcast, so receivers can see EXPANDED before SAVING or SAVED.
                    if (saveAfterExpanding) {
                        // Save the expanded playlist to the specified file.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            /*
             * SAVE
             */
            setStatus(PlaylistStatus.SAVING);
            // The shared playlist is read at this moment; savePlaylist sets SAVING again itself,
            // and a null playlist or file name ends as ERROR_SAVING.
            savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Do nothing, let onStartCommand do it.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancellation checks.
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService and queued, and onHandleIntent
        // ignores that action.
        return super.onStartCommand(intent, flags, startId);
    }

}
