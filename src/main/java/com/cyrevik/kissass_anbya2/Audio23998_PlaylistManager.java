/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each job moves a PlaylistStatus that setStatus keeps both in a
 * field and in shared preferences, so the static is-helpers can check progress without a service
 * instance. A playlist that loads or expands successfully is stored in the static currentPlaylist,
 * which ACTION_EXPAND and ACTION_SAVE then read. ACTION_CANCEL is caught in onStartCommand on the
 * main thread, ahead of the queue, and flags the loader and expander the worker is using.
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

public class Audio23998_PlaylistManager extends IntentService
{
	private static final String			ACTION_BASE					= "com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.action.";

	protected static final String		ACTION_SAVE					= ACTION_BASE + "SAVE";
	protected static final String		ACTION_LOAD					= ACTION_BASE + "LOAD";
	protected static final String		ACTION_EXPAND				= ACTION_BASE + "EXPAND";
	protected static final String		ACTION_CANCEL				= ACTION_BASE + "CANCEL";
	protected static final String		EXTRA_FILENAME				= "com.cyrevik.kissass_anbya2."
																	+ "PlaylistManager.extra.FILENAME";
	protected static final String		EXTRA_MAX_AGE_MILLISECS		= "com.cyrevik.kissass_anbya2."
																	+ "PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String		EXTRA_PLAYLIST_ID			= "com.cyrevik.kissass_anbya2."
																	+ "PlaylistManager.extra.PLAYLIST_ID";
	protected static final String		EXTRA_FILES_RES_ID			= "com.cyrevik.kissass_anbya2."
																	+ "PlaylistManager.extra.FILES_RES_ID";
	protected static final String		EXTRA_TITLES_RES_ID			= "com.cyrevik.kissass_anbya2."
																	+ "PlaylistManager.extra.TITLES_RES_ID";
	protected static final String		EXTRA_DESCRIPTIONS_RES_ID	= "com.cyrevik.kissass_anbya2."
																	+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String		EXTRA_TRACK_TYPES_RES_ID	= "com.cyrevik.kissass_anbya2."
																	+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String		EXTRA_SAVE_AFTER_EXPANDING	= "com.cyrevik.kissass_anbya2."
																	+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String		ACTION_BROADCAST			= "com.cyrevik.kissass_anbya2.Audio23998."
																	+ "PlaylistManager.broadcast.";
	protected static final String		BROADCAST_PLAYLIST_LOADED	= ACTION_BROADCAST + "PLAYLIST_LOADED";
	protected static final String		BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_BROADCAST
																			+ "PLAYLIST_NOT_LOADED";
	protected static final String		BROADCAST_PLAYLIST_EXPANDED	= ACTION_BROADCAST + "PLAYLIST_EXPANDED";
	protected static final String		BROADCAST_PLAYLIST_SAVED	= ACTION_BROADCAST + "PLAYLIST_SAVED";
	protected static final String		BROADCAST_ERROR				= ACTION_BROADCAST + "ERROR";
	protected static final String		EXTRA_STATUS				= "com.cyrevik.kissass_anbya2."
																	+ "PlaylistManager.extra.STATUS";
	static final String					PREFS_NAME					= "com.cyrevik.kissass_anbya2."
																	+ "Audio23998.PlaylistManager";
	/**
	 * Shared by every service instance and caller; written after a successful load or expand and
	 * by setCurrentPlaylist, read by expand and save.
	 */
	private static Playlist				currentPlaylist;
	/**
	 * broadcastError and the not-loaded broadcast read this for EXTRA_STATUS, so the status must
	 * be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus		status						= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager		broadcaster					= null;
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio23998_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Reads the status last committed by setStatus, or UNKNOWN when none has been stored yet. Enum
	 * valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null == prefs)
			return result;
		if (prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio23998_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (PlaylistStatus.EXPANDING == readStatus(cw));
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio23998_PlaylistManager.currentPlaylist = playlist;
	}
	/**
	 * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it on
	 * the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	public Audio23998_PlaylistManager()
	{
		super("Audio23998_PlaylistManager");
	}
	/**
	 * Returns the built playlist only if the loader neither cancelled nor failed and the file is
	 * fresh enough, otherwise null. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
	 * stays at the caller's LOADING when the loader cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		this.loader = new Playlist.PlaylistLoader();
		
		Playlist result = null;
		if (this.loader != null)
		{
			try
			{
				// The time is taken before the load, so age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();
				this.loader.load(this,filename);
				if ((!this.loader.isCancelled())&&(!this.loader.hasFailed()))
				{
					long age = now - this.loader.lastModified; 
						// Example: with maxAge 3,600,000 (one hour) and a file modified two hours
						// earlier, age is 7,200,000, which exceeds maxAge, so status becomes STALE
						// and null is returned. A negative age is rejected too unless maxAge is 0
						// or less.
						if ((maxAge<=0)||((age>=0)&&(age<=maxAge)))
					{
											
					result = this.loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e404)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it saves
	 * through a loader that wraps the playlist and announces PLAYLIST_SAVED with the filename.
	 * Replacing the loader field lets a cancel during the save reach this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		
			if ((null == playlist) || (null == filename) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
			else
			{
				setStatus(PlaylistStatus.SAVING);
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (null != this.loader)
				{	

					boolean error = false;
					
					
					try
					{
						this.loader.save(this ,filename);
						setStatus(PlaylistStatus.SAVED);
					} catch (IOException ioe)
					{
						ioe.printStackTrace();
						error = true;
					}
					if (error)
					{

						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
					else
					{

						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						// broadcaster is assigned in onCreate, which the framework runs before any
						// intent is handled.
						broadcaster.sendBroadcast(intent);
					}
				}
			}
		
	}

	 /**
	  * commit blocks the worker thread until the status is written to storage.
	  */
	 private void setStatus(PlaylistStatus newStatus)
	{
		 status = newStatus;
		 SharedPreferences	prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		 if(null!=prefs)
		 {
		 SharedPreferences.Editor	editor = prefs.edit();
		 if(null!=editor)
		 {
		 editor.putString("STATUS", newStatus.name());
		 editor.commit();
		 }
		 }
	}

	/**
	 * Sends the current status name. Filename and playlist id are added only when non-null, so
	 * receivers must handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}
	
	 private volatile Playlist.PlaylistExpander	expander;
	 @Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * The loader is not cancelled while status is SAVING, so a save in progress can finish. A
	 * running or pending expander is cancelled either way.
	 */
	@Override
	public void onDestroy()
	{
		if (PlaylistStatus.SAVING != status)
		{
			if (null != this.loader)
			{
				if ((this.loader.isLoading()) || (this.loader.isSaving()))
				{
					// stops the running load or save
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if ((null != expander) && ((expander.isRunning()) || (expander.isPending())))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never cleared, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean	cancelled	= false;
	
	/**
	 * IntentService delivers intents here one at a time on its worker thread. Unknown actions,
	 * including ACTION_CANCEL once onStartCommand passes it on, fall through with no effect.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, maxAge defaults to 24 * 3600 * 1000 = 86,400,000 ms, one day.
				// createLoadIntent always sends 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				Playlist result = null;
				if ((null == filename) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					result = loadPlaylist(filename,maxAge);
				}
				// This is checked after loading, so a cancel that arrives mid-load replaces
				// whatever status loadPlaylist set with CANCELLED_LOADING.
				if ((cancelled) || ((null != this.loader) && (this.loader.isCancelled()))
					|| ((null != this.expander) && (this.expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (null != result)
				{
						if (result != null)
						{
							
							
						Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result; 
						
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, result.localBroadcast);
						
							
							broadcaster.sendBroadcast(i);
						
						
						}
				}
				else
				{
					// Reached for a stale, missing, unreadable or failed file. EXTRA_STATUS
					// carries the status loadPlaylist left, which lets receivers tell these cases
					// apart.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			} // ACTION_LOAD
			else if (ACTION_EXPAND.equals(action))
			{
				// A playlist must already be in currentPlaylist. Without one the job ends with
				// ERROR_EXPANDING and an error broadcast that carries neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist.PlaylistExpander pe = null;
				String filename = null;
				Playlist playlist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descsResId = 0;
				int typesResId = 0;
				boolean success = false;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				playlist = currentPlaylist;
				if (null != playlist)
				{
					playlistId = playlist.localBroadcast;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.localBroadcast);
						return;
					}
					else if (null != playlist)
					{
						Resources res = getResources();
						if (null != res)
						{
							// The expander is stored in the field before the long expand, so
							// onStartCommand or onDestroy can cancel it.
							this.expander = new Playlist.PlaylistExpander(playlist.localBroadcast, playlist.currentFileName);
							pe = this.expander;
							if (null != pe)
							{
								// The resource id extras default to 0 when absent, so callers must
								// supply all four, each naming a string array.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] types = res.getStringArray(typesResId);
								// The modes and owner id come from the loaded playlist and must be set
								// before build().
								pe.loadMode = playlist.loadMode;
								pe.playlistMode = playlist.playlistMode;
								pe.repeatMode = playlist.repeatMode;
								pe.id = playlist.id;
								
								playlist = pe.expand(files, titles, descs, types).build();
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
					// Cancellation is checked before the result, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((null != this.expander) && (this.expander.isCancelled()))
					{
						success = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != playlist)
					{
						success = true;
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (null!=playlist)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.localBroadcast);
							broadcaster.sendBroadcast(i);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						success = false;
						broadcastError(null,playlistId);
					}
					// The save runs only after a successful expand, on the same worker thread, so
					// status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if ((success) && (saveAfterExpanding))
					{
						savePlaylist(playlist, filename);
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
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist checks its own inputs, so a save with no current playlist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} // ACTION_SAVE
		} // if (intent != null)
	}

	 /**
	  * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	  * effect while a job is still running instead of waiting behind it.
	  */
	 @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (null != this.loader)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (null != expander)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// A cancel intent still goes to super here and is queued, and onHandleIntent then ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
