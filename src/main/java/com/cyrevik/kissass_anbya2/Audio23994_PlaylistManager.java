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
 * Playlist management - i.e., request or cancel request to expand a playlist,
 * load a playlist and save it to a file.
 */
public class Audio23994_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with the string returned by getActionPrefix; keep
	 * them in step.
	 */
	private static final String ACTION_LOAD = "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SETTINGS_NAME = "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	// 24 hours
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read from onDestroy and onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set from onStartCommand and never reset, so every later intent handled by this instance sees
	 * the cancel.
	 */
	private	volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an PlaylistManager intent to load a playlist. Uses a max age of 0, i.e. no age limit.
	 * 
	 * @param	ctx	  	 Context creating this Intent
	 * @param	filename Playlist filename
	 * @return An Intent configured for loading a playlist.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio23994_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check. An intent without this extra is instead limited
		// to PLAYLIST_MAX_AGE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load a serialized playlist. There must be a playlist file for the filename specified.
	 * 
	 * @param	filename		 Playlist filename
	 * @param	maxAgeMillisecs	 Max age of the playlist file in milliseconds; 0 means no limit.
	 * @return Loaded and de-serialized playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		long start, delta;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				start = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// Returns null without changing the status that the caller set.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					// the load was cancelled or failed
					return pl;
				
				// Example: maxAge 86400000 and a file modified 25 hours earlier gives delta
				// 90000000, which is STALE. A negative delta (file timestamp in the future) is
				// STALE as well.
				delta = start - playlistLoader.lastModified;
				
				// a max age of 0 or less disables the age check
				if (maxAgeMillisecs > 0 && (delta < 0 || delta > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					pl = playlistLoader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// Only a fresh playlist reaches AudioService; a stale one returns null and
					// leads to a NOT_LOADED broadcast.
					AudioService.onPlaylistLoaded(pl);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Get current status of whatever playlist management operation was last done.
	 * @return Current playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus pls = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws if the stored name matches no enum constant, so renaming a status
			// breaks values already saved.
			pls = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return pls;
	}
	
	/**
	 * Get intent action prefix.
	 * @return	Action prefix
	 */
	public static String getActionPrefix() {
		// Covers the action and broadcast names only; the EXTRA_ keys use a different prefix.
		return "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.";
	}
	
	/**
	 * Set current, active playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		return;
	}
	
	/**
	 * Save current, possibly expanded, playlist.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported as a save error, including for expand-then-save
		// without a file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				// The early return means the lines after the try run only when save threw
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set current service state, and also store in prefs for client use across configuration changes.
	 * @param	ps
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, ps.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				ed.commit();
			}
		}
	}
	
	/**
	 * Send a local broadcast, notifying of an error - means something failed or was cancelled.
	 * 
	 * @param	filename Name of the file being saved, if one is being saved
	 * @param	id Local broadcast ID of the expanding playlist, if one is being expanded
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Convenience method to check if the PlaylistManager is currently expanding a playlist.
	 * 
	 * @return <code>true</code> if the expanding a playlist, <code>false</code> otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to check if the PlaylistManager is currently expanding or loading a playlist.
	 * 
	 * @return <code>true</code> if loading or expanding a playlist, <code>false</code> otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = getStatus(ctx);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to check if the PlaylistManager is currently expanding or saving a playlist.
	 * 
	 * @return <code>true</code> if saving or expanding a playlist, <code>false</code> otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = getStatus(ctx);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	public Audio23994_PlaylistManager() {
		super("Audio23994_PlaylistManager");
	}


	/**
	 * onCreate is called when the service is first created.
	 * Called before onStartCommand, which is called before onHandleIntent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Called when the service is being destroyed. Make sure any PlaylistLoader is cancelled by setting its
     * state to CANCELLED, and any expansion is cancelled by calling cancel method.
     */
	@Override
    public void onDestroy() {
        // A save in progress is deliberately left running when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
	/**
	 * Handles the load, expand and save actions; cancelling is handled in <code>onStartCommand</code>.
	 * 
	 * @param intent The Intent passed to <code>startService</code>.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(Audio23994_PlaylistManager.EXTRA_FILENAME);
			// A missing extra falls back to PLAYLIST_MAX_AGE; createLoadIntent always passes 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);
			if (filename != null && !"".equals(filename)) {
				Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading because a cancel can arrive from onStartCommand on the
				// main thread while load runs.
				if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (loaded != null) {
						if (loaded != null) {
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loaded;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, loaded.localBroadcast);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}
				// terminated by user
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
			    broadcastError(filename, null);
			    return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String id = playlist.localBroadcast;
				int	filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFile = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a null saveFile still requests a save, which
				// savePlaylist turns into ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(saveFile) &&
							  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expanded = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.localBroadcast);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.localBroadcast, playlist.currentFileName);
						if (playlistExpander != null) {
							// The intent must carry valid array resource ids; getStringArray
							// throws Resources.NotFoundException for the default 0.
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] types = res.getStringArray(typesId);
							playlistExpander.loadMode = playlist.loadMode;
							playlistExpander.playlistMode = playlist.playlistMode;
							playlistExpander.repeatMode = playlist.repeatMode;
							playlistExpander.id = playlist.id;
							expanded = playlistExpander.expand(files, titles, descriptions, types).build();
						} else {
							expanded = null;
						}
					} 
				} 
				if (playlistExpander == null || !playlistExpander.isCancelled()) {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast and
							// before an optional save.
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.localBroadcast);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, saveFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}						
				} else { // cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}						
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String saveFile = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, saveFile);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while another intent is still being handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
