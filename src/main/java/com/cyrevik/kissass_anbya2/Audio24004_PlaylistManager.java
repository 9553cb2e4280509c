/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, for LOAD, EXPAND,
 * SAVE and CANCEL actions. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through the static getStatus helpers.
 * Outcomes go out as local broadcasts. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist call has to come
 * first. CANCEL is caught in onStartCommand on the main thread, where it sets flags that the
 * worker checks after its current step.
 */
package com.cyrevik.kissass_anbya2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.kissass_anbya2.Playlist.PlaylistExpander;
import com.cyrevik.kissass_anbya2.Playlist.PlaylistLoader;
import com.cyrevik.kissass_anbya2.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio24004_PlaylistManager extends IntentService {
	private static final String ACTION_ROOT = "com.cyrevik.kissass_anbya2.Audio24004.PlaylistManager.action.";
	private static final String BROADCAST_ROOT = "com.cyrevik.kissass_anbya2.Audio24004.PlaylistManager.broadcast.";

	/** Creates an intent ACTION_LOAD.
	 * 
	 * The client must send ACTION_CANCEL to cancel.
	 * @param context the calling context
	 * @param loadFile the file to load from
 	 */
	static Intent createLoadIntent(Context context, @NonNull String loadFile) {
		Intent intent = new Intent(ACTION_ROOT + "LOAD", null, context, Audio24004_PlaylistManager.class);
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", loadFile);
		// A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would fall back to one day.
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/** 
	 * Loads a file and prepares it if optionally aged and successful.
	 * @param loadFile the file
	 * @param maxAgeMillis maximum age of the file, or 0 if no maximum age
	 * @return the playlist, or null if the file is stale, not found or could not be loaded
	 */
	private Playlist loadPlaylist(String loadFile, long maxAgeMillis) {
		long loadTimestamp;
		Playlist playlist = null;
		// The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
		// while a load is running.
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				// The timestamp is taken before loading, so age is measured from when the load
				// started.
				loadTimestamp = System.currentTimeMillis();
				loader.load(this, loadFile);
				// A cancelled or failed load sets no status here and returns null, so the status
				// stays LOADING and the caller decides what to report.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: loadTimestamp 1,000,000 and lastModified 400,000 give an age of
					// 600,000, which is fresh under a limit of 86,400,000 but stale under 500,000.
					// A negative age, from a file dated after the load began, also counts as
					// stale.
					long loaderAge = loadTimestamp - loader.lastModified;
					if (maxAgeMillis > 0 && (loaderAge < 0 || loaderAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
					    // AudioService is told about the playlist before onHandleIntent sends the
					    // PLAYLIST_LOADED broadcast.
					    AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** 
	 * Saves a playlist to permanent storage.
	 * @param playlist to save
	 * @param saveFile the file to save to
	 */
	private void savePlaylist(Playlist playlist, String saveFile) {
		// This stays true unless save returns normally, so every early break out of checkSave ends
		// in ERROR_SAVING and an error broadcast.
		boolean error = true;
		
		checkSave: {
			if (playlist == null) break checkSave;
			if (saveFile == null || "".equals(saveFile)) break checkSave;
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, saveFile);
				error = false;
			} catch (IOException e) {
				e.printStackTrace();
				break checkSave;
			}
			
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_ROOT + "PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", saveFile);
			broadcaster.sendBroadcast(intent);
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, which is why the status is set just before
			// it.
			broadcastError(saveFile, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value; blocking is acceptable because callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus statusIn) {
		status = statusIn;
		
		SharedPreferences playlistPrefs = getSharedPreferences("com.cyrevik.kissass_anbya2.Audio24004.PlaylistManager", MODE_PRIVATE);
		if (playlistPrefs != null) {
			Editor prefEditor = playlistPrefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", statusIn.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current status field, so callers set the status first.
	 */
	private void broadcastError(@Nullable String fileName, @Nullable String broadcastId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ROOT + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", fileName);
		if (broadcastId != null) intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", broadcastId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Being static, this outlives any one service instance and is shared with the static getter
	 * and setter.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
		
	public Audio24004_PlaylistManager() {
		super("Audio24004_PlaylistManager");
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when none is stored. PlaylistStatus.valueOf
	 * throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.cyrevik.kissass_anbya2.Audio24004.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.cyrevik.kissass_anbya2.Audio24004.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlistIn) {
		currentPlaylist = playlistIn;
	}

	/**
	 * Get the currently prepared playlist.
	 * @return the currently prepared playlist or null
	 */
	@Nullable
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running load is marked cancelled.
		if (status != PlaylistStatus.SAVING ) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null ) {
			final String action = intent.getAction();

			if ((ACTION_ROOT + "LOAD").equals(action)) {
				Intent broadcastIntent;
				Playlist playlist = null;
				String fileName;
				long maxAge;
				
				// LOADING is stored before the extras are read, so pollers see the load as soon as
				// it is handled.
				setStatus(PlaylistStatus.LOADING);

				fileName = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME");
				// When the extra is absent, a maximum age of one day in milliseconds applies.
				maxAge = intent.getLongExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
				// even if a playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ROOT + "PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist find the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", playlist.localBroadcast);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else { // stale, not found or failed to load
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ROOT + "PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
					// failed without throwing.
					broadcastIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
			} else if ((ACTION_ROOT + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistIn = currentPlaylist;
				// The id is taken from the input playlist before expanding and is used in the
				// error broadcasts below.
				String broadcastId = ((playlistIn == null) ? null : playlistIn.localBroadcast);
				Playlist playlistOut = null;
				int saveAfterExpanding = 0;

				int filesResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFile = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME");
				// Only an empty name turns the save flag off; a null name reaches savePlaylist,
				// which reports ERROR_SAVING.
				if (!"".equals(saveFile)) {
					saveAfterExpanding = intent.getBooleanExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0;
				}

				// Each failure sets a status, broadcasts an error and breaks out of the block,
				// which skips the success broadcast and any save.
				checkCancel: {
					if (playlistIn == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						break checkCancel;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIn.localBroadcast);
						break checkCancel;
					} else {
						prepExpander: {
							Resources resources = getResources();
							if (resources == null) break prepExpander;
							// The expander is kept in a field so CANCEL and onDestroy can reach it
							// during expand.
							expander = new PlaylistExpander(playlistIn.localBroadcast, playlistIn.currentFileName);
							if (expander == null) break prepExpander;

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The loading, playlist and repeat modes and the id are copied from
							// the input, so the expanded playlist keeps them.
							expander.loadMode = playlistIn.loadMode;
							expander.playlistMode = playlistIn.playlistMode;
							expander.repeatMode = playlistIn.repeatMode;
							expander.id = playlistIn.id;
							
							playlistOut = expander.expand(files, titles, descriptions, trackTypes).build();
							
						}
					}

					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING even when playlistOut was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, broadcastId);
						break checkCancel;
					}
					
					if (playlistOut == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, broadcastId);
						break checkCancel;
					}
					
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the input playlist, while currentPlaylist is replaced
					// by playlistOut just below.
					AudioService.onPlaylistExpanded(playlistIn);
					
					if (playlistOut != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ROOT + "PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers can read the
						// expanded playlist through getCurrentPlaylist.
						currentPlaylist = playlistOut;
						broadcastIntent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", playlistOut.localBroadcast);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding != 0) {
						// Saving runs after the expand broadcast and moves the stored status from
						// EXPANDED to SAVED or ERROR_SAVING.
						savePlaylist(playlistOut, saveFile);
					}
				}

			} else if ((ACTION_ROOT + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME"));

			} else if ((ACTION_ROOT + "CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // another intent is still being handled on the worker thread.
        if ((null != intent) && (ACTION_ROOT + "CANCEL").equals(intent.getAction())) {
        	// Nothing in this instance resets the flag, so LOAD and EXPAND handled afterwards by
        	// the same instance report as cancelled.
        	cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
        	// stopSelf asks the service to stop, and onDestroy then cancels a pending or running
        	// expander. The CANCEL intent is still passed to super, and onHandleIntent ignores it.
        	stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }

}
