/*
 * Runs playlist loading, expansion and saving as queued background work, each chosen by the action
 * of an incoming intent. Every step writes a status name into private shared preferences, so other
 * components can poll it through the static status helpers. Results go out as local broadcasts
 * keyed by the action prefix, and the last loaded or expanded playlist is kept in a static field
 * that all requests share. A cancel request skips the queue: it flags the service and its active
 * loader or expander, then stops the service.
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

public class Audio23995_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last status written to preferences and is read when broadcasts report a status
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save, so a cancel request reaches whichever loader is working at
	 * that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives service instances; expansion and save requests read it, and
	 * successful loads and expansions replace it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	public Audio23995_PlaylistManager() {
		super("Audio23995_PlaylistManager");
	}
	/**
	 * Callers build action, broadcast and preferences-file names from this value; the file name
	 * drops the trailing dot.
	 */
	public static String getPrefix() {
		return "com.cyrevik.kissass_anbya2.Audio23995.PlaylistManager.";
	}
	static Playlist getCurrentPlaylist() {
		return Audio23995_PlaylistManager.currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio23995_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the value is on disk before the next broadcast goes out.
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	// A max age of zero or less disables the staleness check.
	private Playlist readPlaylist(String pathName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// The time is taken before the load, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, pathName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					// A negative age means a modification time in the future, which also counts as
					// stale. With the default maximum of 86400000 ms and a file 25 hours old, the
					// age is 90000000, so the result is STALE and null.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					// No status is written when the loader was cancelled or failed, so the LOADING
					// status set by the caller stays in place.
					playlist = loader.build(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception, so the status is never written twice for one read.
			updateStatus(newStatus);
		}
		return playlist;
	}
	private void loadPlaylist(String pathName, long maxAgeMillis) {
		updateStatus(PlaylistStatus.LOADING);
		if (pathName != null && !"".equals(pathName)) {
			Playlist playlist = readPlaylist(pathName, maxAgeMillis);
			// Any of the three cancellation sources turns the outcome into CANCELLED_LOADING, even
			// when a playlist was read.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only after a successful, uncancelled load.
					Audio23995_PlaylistManager.currentPlaylist = playlist;
					playlistLoadedIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", pathName);
					playlistLoadedIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", playlist.localBroadcast);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever readPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					playlistNotLoadedIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", pathName);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			} else {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(pathName, null);
			}
		} else {
			// An empty or null path never reaches the loader.
			updateStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(pathName, null);
		}
	}
	private void savePlaylist(Playlist playlist, String pathName) {
		if (playlist != null && pathName != null && !"".equals(pathName)) {
			updateStatus(PlaylistStatus.SAVING);
			// Wraps the given playlist in a fresh loader, which is also the loader a cancel
			// request will flag.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, pathName);
				updateStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", pathName);
				broadcastManager.sendBroadcast(playlistSavedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist or path is missing or when the save throws an IOException.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pathName, null);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish, while a load is flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				// Without a max-age extra, a file older than one day, 86400000 ms, is treated as
				// stale.
				loadPlaylist(intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME"),
						intent.getLongExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the shared playlist so the whole expansion works on one
				// instance.
				Playlist current = currentPlaylist;
				if (current != null) {
					Playlist playlist = null;
					String playlistId = current.localBroadcast;
					int filesResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so the flag alone decides;
					// savePlaylist then rejects the null path with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.localBroadcast);
						return;
					} else {
						Resources r = this.getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(current.localBroadcast, current.currentFileName);
							if (expander != null) {
								// Each of the four ids must name a string array; their extras
								// default to 0, which Resources rejects with NotFoundException.
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Load, repeat and shuffle modes and the owner id carry over to the
								// expanded playlist.
								expander.loadMode = current.loadMode;
								expander.repeatMode = current.repeatMode;
								expander.playlistMode = current.playlistMode;
								expander.id = current.id;
								// Builds a new playlist instead of changing the current one.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expansion is checked before the result, so a
					// built playlist is discarded.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the playlist as it was before expansion, and
						// the shared field is replaced only afterwards.
						AudioService.onPlaylistExpanded(current);
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio23995_PlaylistManager.currentPlaylist = playlist;
						playlistExpandedIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", playlist.localBroadcast);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
						// The save runs only after the expanded broadcast has been sent.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// savePlaylist writes SAVING again and reports its own success or failure.
				savePlaylist(Audio23995_PlaylistManager.currentPlaylist, intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while earlier work is still running on the worker thread.
			if ((getPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException when the stored name matches no constant.
		return (prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN);
	}
	static Intent createLoadIntent(Context context, String pathName) {
		Intent loadIntent = new Intent(getPrefix() + "action.LOAD", null, context, Audio23995_PlaylistManager.class);
		loadIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", pathName);
		// A max age of zero turns off the staleness check, so explicit loads accept files of any
		// age.
		loadIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	/**
	 * Like the two checks below, this reads the persisted status, so it reflects the last write
	 * from any instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus status = getStatus(context); return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
}
