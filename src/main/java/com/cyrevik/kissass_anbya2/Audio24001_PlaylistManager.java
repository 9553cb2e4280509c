/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a status both in a volatile
 * field and, by a synchronous commit, in private shared preferences under "STATUS", so other
 * components can poll it through the static read helpers. A successful load or expansion stores
 * its result in the static loadedPlaylist, which EXPAND and SAVE requests then read. A CANCEL
 * intent is caught in onStartCommand on the main thread, so it flags the running loader and
 * expander while the worker is still busy.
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
 * An {@link IntentService} subclass for handling playlist management actions in
 * other threads, so that the UI thread is not blocked.
 * 
 */
public class Audio24001_PlaylistManager extends IntentService {
	// One day.
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance for as long
	 * as the process lives, and EXPAND and SAVE can use a playlist loaded by an earlier request.
	 */
	private static Playlist loadedPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, so it must be volatile to be seen across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on the worker thread for each request, while onStartCommand and onDestroy read it
	 * on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the value last persisted by setStatus, and is sent as the STATUS extra in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio24001_PlaylistManager() {
        super("Audio24001_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 makes loadPlaylist skip the staleness check, so the file loads however
    	// old it is.
    	Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.action.LOAD", null, context,
    			Audio24001_PlaylistManager.class);
    	intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }

	/**
	 * Returns null without setting a status when the loader is cancelled or has failed, so the
	 * status stays LOADING as set by onHandleIntent; stale, missing and unreadable files return
	 * null with STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) try {
			// Read before loading, so time spent reading the file is not counted in the playlist's
			// age. For example, lastModified 1000, now 5000 and maxAge 3000 give an age of 4000,
			// which is STALE.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return loaded;
			}
			// A negative age, meaning a file timestamp later than now, is also treated as STALE
			// whenever maxAge is positive.
			long actualAge = now - loader.lastModified;
			// A max age of zero or less accepts a playlist of any age.
			if (maxAge > 0L && (actualAge < 0L || actualAge > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Building happens only after the age check, so a stale file is read but never turned
			// into a Playlist.
			loaded = loader.build(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loaded);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loaded;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context without a
	 * service instance; Enum.valueOf throws IllegalArgumentException if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus plStat = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
		    plStat = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return plStat;
	}

	/**
	 * The action and broadcast strings used here all start with this prefix, followed by "action."
	 * or "broadcast." and a name.
	 */
	public static String getActionPrefix() {
		return "com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio24001_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}


	/**
	 * A null playlist or an empty filename skips straight to ERROR_SAVING; success returns early,
	 * so the code after the block runs only on a failure, including an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first and the preferences are committed synchronously on the worker thread,
	 * so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus plStat) {
		status = plStat;
		SharedPreferences preferences = getSharedPreferences(
				"com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", plStat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell causes apart by the STATUS extra, which holds whatever setStatus recorded
	 * just before; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers go through readStatus, so they reflect the last persisted status even when the
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus plStat = readStatus(context);
		return plStat == PlaylistStatus.LOADING || plStat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus plStat = readStatus(context);
		return plStat == PlaylistStatus.SAVING || plStat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // Every broadcast goes through this manager; IntentService calls onCreate before any
	    // onHandleIntent, so it is set by then.
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish, while an active load is cancelled by setting the loader state
		// directly; a pending or running expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		Resources resources;
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is persisted before any work, so pollers see it during the load; the max age
			// defaults to one day when the extra is absent.
			if ("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load sends an
					// ERROR broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED; the
					// expander left by an earlier request is checked here too.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The STATUS extra carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when the loader failed without throwing.
						Intent i = new Intent();
						i.setAction("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					} else {
		                Intent i = new Intent();
		                i.setAction("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                i.addCategory(Intent.CATEGORY_DEFAULT);
		                // Stored before the broadcast is sent, so receivers calling
		                // getLoadedPlaylist see the new playlist; the localBroadcast value is sent
		                // as the playlist id.
		                loadedPlaylist = playlist;
		                i.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", filename);
		                i.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", playlist.localBroadcast);
		                broadcastManager.sendBroadcast(i);
					}
				}
			} else if ("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion works on the static playlist; when none is loaded, ERROR_EXPANDING is
				// broadcast with no filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				boolean isValid = false;
				Playlist original = loadedPlaylist;
				Playlist playlist;
				String playlistId = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, playlistId);
					return;
				} else {
					playlistId = original.localBroadcast;
					final int filesResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME");
					// Only the empty string is excluded here; a null filename is left for
					// savePlaylist to reject.
					isValid = ! "".equals(filename);
					saveAfterExpanding = intent.getBooleanExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (original != null && (resources = getResources()) != null) {
						// The expander starts from the original's localBroadcast and
						// currentFileName, and takes its four string arrays from the resource ids
						// in the intent.
						expander = new Playlist.PlaylistExpander(original.localBroadcast, original.currentFileName);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] typesStrings = resources.getStringArray(typesResId);
							// Ensure expansion will use the original loadMode.
							expander.loadMode = original.loadMode;
							// Ensure expansion will use the original playlistMode.
							expander.playlistMode = original.playlistMode;
							// Ensure expansion will use the original repeatMode.
							expander.repeatMode = original.repeatMode;
							// Ensure expansion will use the original id.
							expander.id = original.id;
							playlist = expander.expand(files, titles, descriptions, typesStrings).build();
						} else {
							playlist = null;	// Can't use expander.
						}
					} else {
						playlist = null;	// No resources to expand from.
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, while loadedPlaylist is
						// replaced below by the expanded one.
						AudioService.onPlaylistExpanded(original);
						if (playlist != null) {
			                Intent i = new Intent();
			                i.setAction("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                i.addCategory(Intent.CATEGORY_DEFAULT);
			                loadedPlaylist = playlist;
			                i.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", playlist.localBroadcast);
			                broadcastManager.sendBroadcast(i);
						}
						// Saving runs within the same request, so the status goes from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING, and a PLAYLIST_SAVED or ERROR
						// broadcast follows PLAYLIST_EXPANDED.
						if (isValid && saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is currently stored; with none stored, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing.
			}
		}
	}

	/**
	 * Overriden so Cancel action can be captured.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still handling an earlier request; stopSelf then leads to
		// onDestroy.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly, which the loader's
					// isCancelled check reports after load returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
		// nothing with a CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
