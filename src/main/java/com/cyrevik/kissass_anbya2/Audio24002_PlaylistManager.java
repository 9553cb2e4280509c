/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, chosen by the ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE actions. ACTION_CANCEL is also
 * seen in onStartCommand on the main thread, so it can flag the loader or expander that is running
 * now. Every step goes through setStatus, which keeps the status in a field and also in shared
 * preferences so the static status helpers can read it from other components. Results go out as
 * local broadcasts. A loaded or expanded playlist is kept in a static field that ACTION_EXPAND and
 * ACTION_SAVE read, so a load has to succeed before either of them.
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

public class Audio24002_PlaylistManager extends IntentService {
	
	/**
	 * Value is a long in milliseconds. Zero or less turns the staleness check in loadPlaylist off,
	 * and when the extra is absent onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String ACTION_LOAD = "com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_ERROR = "com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	// define playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager = null;
	
	public Audio24002_PlaylistManager() {
		super("Audio24002_PlaylistManager");
	}
	
	public static String getPrefix() {
		return "com.cyrevik.kissass_anbya2.Audio24002.PlaylistManager.";
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file however old it is. Without this extra
	 * the load would fall back to the one-day default.
	 */
	static Intent createLoadIntent(Context ctx, String file) {
		final Intent result = new Intent(ACTION_LOAD, null, ctx, Audio24002_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, file);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the load was cancelled
	 * or failed, and the status field tells which case it was. The clock is read before the load.
	 * For example, with a max age of 86,400,000 and a file last modified two days earlier, the age
	 * is 172,800,000, which is larger, so the status becomes STALE and nothing is built. A
	 * negative age, where the modification time is ahead of the clock, is also treated as stale.
	 */
	private Playlist loadPlaylist(String file, long maxAgeInMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {			 
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, file);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeInMillis = currentTimeMillis - loader.lastModified;
					if (maxAgeInMillis > 0 && (fileAgeInMillis < 0 || fileAgeInMillis > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// its broadcast.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return p;
	}
	
	/**
	 * Reads the status that setStatus persisted, and gives UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS))
			result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}	

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		
		if (i != null) {
			String action = i.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(i, flags, startId);
	}

	@Override
	public void onDestroy() {
		// An in-progress load is marked cancelled, but a save is left alone while the status is
		// SAVING, so stopping the service does not cut a write short.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			final String action = i.getAction();			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String fileName = i.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the extra is
				// absent.
				long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);							
				if (fileName != null && !"".equals(fileName)) {
					Playlist p = loadPlaylist(fileName, maxAge);
					// Cancellation is checked only after the load returns. Any of the three flags
					// turns the result into CANCELLED_LOADING plus an error broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (p != null) {
						if (p != null) {
							final Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							result.putExtra(EXTRA_FILENAME, fileName);
							result.putExtra(EXTRA_PLAYLIST_ID, p.localBroadcast);
							broadcastManager.sendBroadcast(result);
						}
					} else {
						final Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name lets receivers tell a stale file from a missing or
						// unreadable one.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(result);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}					
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand comes from the static field, so it must have been set by
				// a previous load or expand.
				final Playlist p = getCurrentPlaylist();
				if (p != null) {
					final String broadcastId = p.localBroadcast;
					// The four resource ids default to 0, so callers must supply all of them for
					// getStringArray to find the arrays.
					final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = i.getStringExtra(EXTRA_FILENAME);
					// An empty name disables saving. A null name still passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;												
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.localBroadcast);
						return;
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before expanding, so a CANCEL
							// arriving meanwhile can reach it through onStartCommand.
							expander = new Playlist.PlaylistExpander(p.localBroadcast, p.currentFileName);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the load, shuffle and repeat modes and the owner id, so the
								// expanded playlist keeps them.
								this.expander.loadMode = p.loadMode;
								this.expander.repeatMode = p.repeatMode;
								this.expander.id = p.id;
								this.expander.playlistMode = p.playlistMode;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand() is reported as CANCELLED_EXPANDING even if a
					// playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, broadcastId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p); 
						if (expandedPlaylist != null) {
							final Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.localBroadcast);
							broadcastManager.sendBroadcast(result);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// receivers see the expanded playlist before it is written.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, broadcastId);
					}				
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the playlist and file name are checked, so onDestroy will
				// not cancel the loader during this request.
				setStatus(PlaylistStatus.SAVING);					
				final Playlist p = getCurrentPlaylist();
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// intentionally left blank
			}
		}
	}

	/**
	 * A null playlist, or a null or empty file name, ends in ERROR_SAVING and an error broadcast.
	 * An IOException from save() falls through to the same ending. Only a successful save returns
	 * early with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(result);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field, so callers set the status first. The file name and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String broadcastId) {
		final Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			result.putExtra(EXTRA_FILENAME, filename);
		if (broadcastId != null)
			result.putExtra(EXTRA_PLAYLIST_ID, broadcastId);
		broadcastManager.sendBroadcast(result);		
	}

}
