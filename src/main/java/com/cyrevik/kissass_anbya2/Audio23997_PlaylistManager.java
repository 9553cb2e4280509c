/*
 * Runs playlist load, expand and save requests one intent at a time on a background worker thread,
 * while cancel intents are handled at once in onStartCommand by flagging the running loader and
 * expander. onHandleIntent sends each action to loadPlaylist, the inline expand code or
 * savePlaylist, and every step records its state through setStatus in a private preferences file,
 * so the static getStatus and is-queries can read it from any context. A static field holds the
 * last loaded or expanded playlist, which expand and save work on, so a load or setLoadedPlaylist
 * must provide it first. Results go out as local broadcasts carrying the filename, playlist id or
 * status name.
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
 * {@link IntentService} that loads, expands and saves playlists in the background. It records its current status in
 * shared preferences and reports results through local broadcasts.
 */
public class Audio23997_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions sent through the local broadcast manager; the error and not-loaded
	 * broadcasts also carry the status name in EXTRA_STATUS so receivers can tell why.
	 */
	private static final String PLAYLIST_SAVED_BROADCAST = "com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_SAVED",
	PLAYLIST_EXPANDED_BROADCAST = "com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	PLAYLIST_LOADED_BROADCAST = "com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_LOADED",
	PLAYLIST_NOT_LOADED_BROADCAST = "com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	ERROR_BROADCAST = "com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions and broadcasts, so receivers must use
	 * these constants rather than build keys from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.", EXTRA_FILENAME = EXTRA_PREFIX
		+ "FILENAME", EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID", EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID", EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING", EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS", EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String ACTION_PREFIX = "com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.action.", ACTION_LOAD
		= ACTION_PREFIX + "LOAD", ACTION_SAVE = ACTION_PREFIX + "SAVE", ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
		ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Assigned in onCreate; every broadcast goes through it, so nothing may broadcast before
	 * onCreate has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError and the not-loaded broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private static Playlist loadedPlaylist; // Last loaded or expanded playlist, shared by all instances of the service.

	/**
	 * Replaced on each load and save so a cancel intent or onDestroy can reach the one currently
	 * working.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates the service; the name labels its worker thread.
	 */
	public Audio23997_PlaylistManager()
	{
		super("Audio23997_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the named playlist without an age limit.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio23997_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra
		// onHandleIntent would apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return(intent);
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or I/O error; on cancel or failure
	 * the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null)
		{
			try
			{
				// Taken before loading so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if(loader.isCancelled() || loader.hasFailed()) return(playlist);
				// Check if the file is older than the allowed maximum age.
				long age = now - loader.lastModified;
				// For example, with the one-day limit of 86,400,000 ms and a file modified
				// 90,000,000 ms ago, age exceeds the limit and the file is STALE; a negative age,
				// from a modification time after now, is also stale.
				if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return(null);
				}

				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}

	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running; returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper client)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = client.getSharedPreferences("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	return(result);
	}

	/**
	 * @return the name prefix of this service's actions and broadcasts
	 */
	public static String getActionPrefix()
	{
		return("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.");
	}

	/**
	 * @param loadedPlaylist the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Audio23997_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise saves and sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{		
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a cancel intent can mark this save's loader cancelled
			// too.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first and then commits synchronously, so getStatus callers see the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager", MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if(preferences != null && (editor = preferences.edit()) != null)
		{
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return(loadedPlaylist);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading here and as saving in isSaving, since an expansion may be
    	// followed by a save.
    	return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
    	PlaylistStatus status = getStatus(context);
    	return(status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// While saving, the loader is not marked cancelled; only a load or save in progress under
		// another status is.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		int filesResId, titlesResId, descResId, typesResId;
		boolean saveAfter;
		Playlist playlist;
		Intent _intent;

		if(intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked so isLoading reports true from the start of
				// the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A set cancel flag or any cancelled loader or expander wins over a built
					// playlist, giving CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							_intent = new Intent();
							_intent.setAction(PLAYLIST_LOADED_BROADCAST);
							_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only when a load succeeds; failures keep
							// the previous one.
							loadedPlaylist = playlist;
							_intent.putExtra(EXTRA_FILENAME, filename);
							_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.localBroadcast);
							broadcastManager.sendBroadcast(_intent);
						}
					}
					else
					{
						// The status, for example STALE or NOT_FOUND, tells receivers why no
						// playlist came back.
						_intent = new Intent();
						_intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						_intent.putExtra(EXTRA_STATUS, status.name());
						_intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(_intent);
					}
				}
	    	}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expands the shared playlist; without a prior load there is nothing to expand and
				// ERROR_EXPANDING is broadcast.
				playlist = loadedPlaylist;
				if(playlist != null)
				{
					String playlistId = playlist.localBroadcast;
					// Absent resource ids default to 0, which getStringArray below cannot resolve,
					// so each id must be supplied.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveAfter = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if(!"".equals(filename))
					{
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion starts ends the request here without
					// touching resources.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.localBroadcast);
						return;
					}
					else if(playlist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.localBroadcast, playlist.currentFileName);
							if(expander != null)
							{
								String[] baseFiles = res.getStringArray(filesResId),
									titles = res.getStringArray(titlesResId),
									descriptions = res.getStringArray(descResId),
									trackTypes = res.getStringArray(typesResId);
								// The expander keeps the current playlist's modes and owner id
								// when adding the resource arrays.
								expander.loadMode = playlist.loadMode;
								expander.playlistMode = playlist.playlistMode;
								expander.repeatMode = playlist.repeatMode;
								expander.id = playlist.id;
								// Builds a new playlist from the expanded result; the shared field
								// is replaced only after success.
								playlist = expander.expand(baseFiles, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					
					// Cancellation during expansion reports the id captured before expanding.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Called before loadedPlaylist is reassigned below, so it receives the
						// playlist as it was before expansion.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if(playlist != null)
						{
							_intent = new Intent();
							_intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							_intent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.localBroadcast);
							broadcastManager.sendBroadcast(_intent);
						}
						if(saveAfter)
						{
							// Saves the expanded playlist, moving the status from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist may immediately replace this with ERROR_SAVING if there is no
				// loaded playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the worker sees the intent, so it can interrupt a
			// load or expansion in progress; stopSelf then ends the service.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues every intent, including cancel, for onHandleIntent, which
		// ignores the cancel action.
		return(super.onStartCommand(intent, flags, startId));
	}

}
