/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome as an in-app broadcast. onHandleIntent picks the job from the intent's
 * action. A load reads a file through a PlaylistLoader and rejects it if it is older than a
 * maximum age. An expand builds a larger playlist from four string-array resources. A save writes
 * a playlist through a loader. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, which the static isLoading, isSaving and isExpanding queries read. The loaded
 * or expanded playlist is kept in a process-wide static field, and a later save writes it out.
 */
package com.cyrevik.kissass_anbya2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio24000_PlaylistManager extends IntentService {

	/**
	 * Process-wide playlist set by a successful load, a successful expand or setCurrentPlaylist;
	 * it is null until one of those happens, and ACTION_SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Loader and expander are volatile because onStartCommand marks them cancelled on the main
	 * thread while onHandleIntent uses them on the worker thread; each new job replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel request, so it stays true for every later job this
	 * service instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last passed to setStatus; broadcasts read the status from this field, not
	 * from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio24000_PlaylistManager() {
		super("Audio24000_PlaylistManager");
	}

	/**
	 * Puts a maximum age of 0 in the request, which turns off the age check in loadPlaylist, so an
	 * old file still loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio24000_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist, or null when the loader is cancelled or fails, or the file is
	 * too old, missing or unreadable. On cancel or failure no status is set here, so it stays
	 * LOADING; the caller tells a cancel apart from other nulls by checking the flags afterwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return null;
		}
		try {
			boolean expired = false;
			// The current time is taken before the load, so the age is measured from when the
			// request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			// Example with the one-day limit of 86,400,000 ms: a file modified 90,000,000 ms
			// before now is stale. A timestamp after now gives a negative age and is also stale. A
			// limit of 0 or less skips the check.
			long age = now - loader.lastModified;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				expired = true;
			}
			if (expired) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before the caller stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gets the playlist manager's last stored state, (loading, saving, loaded, fresh etc)
	 * from a {@link SharedPreferences} object.
	 *
	 * @param anyContextWrapper context used to open the preferences
	 * @return the last stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus getStatus(ContextWrapper anyContextWrapper) {
		PlaylistStatus stt = PlaylistStatus.UNKNOWN;
		// The preferences file is named by BASE_TAG. setStatus stores enum name() values under
		// STATUS, which valueOf turns back into the constant.
		SharedPreferences sp = anyContextWrapper.getSharedPreferences(BASE_TAG, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			stt = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return stt;
	}

	public static String getActionPrefix() {
		return "com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that a later ACTION_SAVE writes out.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
	 * loader field is replaced with one wrapping the playlist, so a cancel during the save marks
	 * this save's loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a static getStatus call made right afterwards from another
	 * component already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(BASE_TAG, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status first. Filename and id are
	 * added only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus stt = getStatus(context);
		return (stt == PlaylistStatus.EXPANDING);
	}

	/**
	 * isLoading also answers true while expanding, and isSaving likewise. All three read the
	 * persisted status, so they report the last job's state even after the service has stopped.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stt = getStatus(context);
		return (stt == PlaylistStatus.LOADING || stt == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stt = getStatus(context);
		return (stt == PlaylistStatus.SAVING || stt == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// broadcasts stay within this app
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop any unfinished load or expansion when the service goes away
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// The loader is stopped by setting its state to CANCELLED, as onStartCommand does. The
			// SAVING check in the condition leaves a save marked SAVING running.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one queued intent at a time, so
		// load, expand and save jobs never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 86,400,000 ms, one day; createLoadIntent
				// always supplies 0, which turns the check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000); // default is 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancel is checked after the load returns: a cancel from onStartCommand during
				// the load sets the flag or the loader state, and any loaded playlist is then
				// dropped with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The not-loaded broadcast carries the status loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING if the loader failed.
				if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				else if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on a successful load; the playlist's
					// localBroadcast value serves as its id in this and later broadcasts.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.localBroadcast);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the shared playlist, so a load or setCurrentPlaylist must
				// have supplied one first; otherwise control reaches ERROR_EXPANDING with no id.
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				if (playlist != null) {
					final String playlistId = playlist.localBroadcast;
					// The four extras are ids of string-array resources, passed to expand in this
					// order; each defaults to 0 when absent.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int description = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Catches a cancel that arrived before this job started, before any expansion
					// work is done.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.localBroadcast);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is seeded with the current playlist's localBroadcast
							// and file name; its modes and id are then copied so the expanded
							// playlist keeps them.
							expander = new Playlist.PlaylistExpander(playlist.localBroadcast, playlist.currentFileName);
							if (expander != null) {
								expander.loadMode = playlist.loadMode;
								expander.playlistMode = playlist.playlistMode;
								expander.repeatMode = playlist.repeatMode;
								expander.id = playlist.id;
								expanded = expander.expand(res.getStringArray(files),
										res.getStringArray(titles),
										res.getStringArray(description),
										res.getStringArray(trackTypes)).build();
							}
						}
					}
					// a cancel request may arrive while we're in the middle of expanding
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// so the save below and any later ACTION_SAVE write the expanded
							// version.
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.localBroadcast);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (save) {
							savePlaylist(expanded, filename);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				// Reached only when there is no current playlist, since every branch above
				// returns.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this job runs; if that is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the job
		// onHandleIntent is running. The cancel intent is then queued as well and onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, and onDestroy then cancels any loader or expander that is
			// still busy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Names the SharedPreferences file that holds the persisted status.
	 */
	public static final String BASE_TAG = "com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * ACTION_BROADCAST_PREFIX must be declared above the broadcast actions that read it, because
	 * static fields are initialised in textual order.
	 */
	public static final String ACTION_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	/**
	 * Extra keys use a different prefix from the actions, so receivers should use these constants
	 * rather than build keys from getActionPrefix.
	 */
	public static final String EXTRA_FILENAME = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
