/*
 * Runs playlist work as an IntentService, handling load, expand and save requests one at a time on
 * a worker thread and reporting each outcome through local broadcasts. Progress is kept both in
 * the status field and in SharedPreferences, so the static is... checks can read it from other
 * components through a ContextWrapper. A loaded or expanded playlist is kept in the static
 * loadedPlaylist, where the EXPAND and SAVE actions pick it up, so a LOAD must succeed before they
 * have anything to work on. A cancel request is caught in onStartCommand on the main thread and
 * stops the loader or expander that the worker thread is using.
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

public class Audio23996_PlaylistManager extends IntentService
{
  // variables --------------------------------------------------------------
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager; // get it in onCreate()
  /**
   * Static, so it is shared with other code through getLoadedPlaylist and setLoadedPlaylist and
   * outlives each service instance within the process.
   */
  private static Playlist loadedPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
   * cancelled while the worker thread is using them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL request; this class never clears it, so it stays set for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;
  // constructor ------------------------------------------------------------
  public Audio23996_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio23996_PlaylistManager");
  }

  // methods ----------------------------------------------------------------
  static Intent createLoadIntent(Context context, String strFilename) {
    Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager.action.LOAD", null, context, Audio23996_PlaylistManager.class);
    intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", strFilename);
    // A max age of 0 turns off the staleness check in loadPlaylist; without this extra
    // onHandleIntent uses a 24-hour default.
    intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no expiration
    return intent;
  }

  /**
   * loadPlaylist - use Playlist.PlaylistLoader to load a playlist file
   * @param strFilename filename of playlist to load
   * @param maxAgeMillisecs maximum age for a playlist to be considered up-to-date.
   *                        0 means don't check.
   * @return Playlist object, or null if it could not be loaded
   */
  private Playlist loadPlaylist(String strFilename, long maxAgeMillisecs) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (loader != null) {
      PlaylistStatus stat;
      try {
        // Load the playlist file into memory
        long start = System.currentTimeMillis();
        // A cancelled or failed loader returns null with status still LOADING; onHandleIntent then
        // reports a cancelled loader as a cancellation.
        loader.load(this, strFilename);

        // a cancelled or failed loader leaves the status as it is
        if (loader.isCancelled() || loader.hasFailed())
          return playlist;

        // has the playlist expired??
        long age = start - loader.lastModified;
        // Age is measured from the load start back to the file's last-modified time; a negative
        // age (a timestamp in the future) also counts as stale. Example: maxAge 86,400,000 and a
        // file modified 25 hours earlier gives age 90,000,000, so the result is STALE and null.
        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        //      put loader output into a Playlist object of audio items
        playlist = loader.build(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the new playlist here, before onHandleIntent checks for
        // cancellation.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;

      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND instead of ERROR_LOADING.
        stat = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        stat = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(stat);
    }

    return playlist;
  }

  /**
   * Reads the persisted status so that code without a service instance can query progress; returns
   * UNKNOWN when nothing has been stored yet. The stored string is always an enum name written by
   * setStatus, so valueOf can map it back.
   */
  static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
    SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null || !prefs.contains("STATUS"))
      return PlaylistStatus.UNKNOWN;

    return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }

  /**
   * Shared prefix for the action and broadcast names; getPrefix() + "action.LOAD" equals the
   * action set in createLoadIntent.
   */
  public static String getPrefix() {
    return "com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager" + '.';
  }

  static void setLoadedPlaylist(Playlist playlist) {
    Audio23996_PlaylistManager.loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String strFilename) {
    // Both a null and an empty filename count as an error, so a bad EXPAND request with
    // save-after-expanding set ends here with ERROR_SAVING.
    if (playlist == null || strFilename == null || "".equals(strFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(strFilename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field, so a CANCEL or onDestroy during the save acts on this saving
    // loader.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
      return;

    try {
      // Save the playlist to file and broadcast the result
      loader.save(this, strFilename);
      setStatus(PlaylistStatus.SAVED);

      Intent broadcast = new Intent();
      broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", strFilename);
      broadcastManager.sendBroadcast(broadcast);

    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(strFilename, null);
    }
  }

  private void setStatus(PlaylistStatus stat) {
    status = stat;
    SharedPreferences prefs = getSharedPreferences("com.cyrevik.kissass_anbya2.Audio23996.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null)
      return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
      return;
    editor.putString("STATUS", stat.name());
    // commit() writes synchronously, so the new status is stored before any broadcast that
    // follows.
    editor.commit();
  }

  /**
   * The broadcast carries the current status, so each caller first calls setStatus with the
   * specific error or cancel state.
   */
  private void broadcastError(String strFilename, String strPlaylistID) {
    Intent broadcast = new Intent();
    broadcast.setAction(getPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS", status.name());
    if (strFilename != null)
      broadcast.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", strFilename);
    if (strPlaylistID != null)
      broadcast.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", strPlaylistID);
    broadcastManager.sendBroadcast(broadcast);
  }
  // accessors --------------------------------------------------------------
  static Playlist getLoadedPlaylist() { return loadedPlaylist; }

  static boolean isExpanding(ContextWrapper ctxtWrapper) {
    return getStatus(ctxtWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctxtWrapper) {
    PlaylistStatus status = getStatus(ctxtWrapper);
    return  status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctxtWrapper) {
    PlaylistStatus stat = getStatus(ctxtWrapper);
    return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
  }
  // Android method overrides -------------------------------------------------
  @Override
  public void onCreate() {
    super.onCreate();
    // broadcastManager is null until this runs; every broadcast in onHandleIntent and savePlaylist
    // depends on it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

  }
  @Override
  public void onDestroy() {
    // A loader is left alone while the status is SAVING; otherwise an active load or save is
    // marked cancelled, and a running or pending expander is cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader .isSaving()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;

    String action = intent.getAction();
    if ((getPrefix() + "action.LOAD").equals(action)) {
      // Stored first so that isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);

      String strFilename = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME");
      long maxAge;
      maxAge = intent.getLongExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);  // default 24 hr

      Playlist playlist;
      if (strFilename == null || "".equals(strFilename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(strFilename, null);
        return;
      }
      playlist = loadPlaylist(strFilename, maxAge);
      // A cancel that arrives during loadPlaylist overrides its result, even if it had already
      // stored FRESH and notified AudioService.
      if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(strFilename, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = playlist;
          broadcast.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", strFilename);
          broadcast.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", playlist.localBroadcast);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else {
        Intent broadcast = new Intent();
        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", strFilename);
        broadcastManager.sendBroadcast(broadcast);
      }
    } else if ((getPrefix() + "action.EXPAND").equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      Playlist playlist;
      Playlist origPlaylist = loadedPlaylist; // save original one for playlist id
      if (origPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      int resFiles = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID", 0);
      int resTitles = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID", 0);
      int resDescrips = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int resTypes = intent.getIntExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String strFilename = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME");

      // Because "".equals(null) is false, a null filename with the flag set still makes this true;
      // savePlaylist then reports ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(strFilename) && intent.getBooleanExtra(
          "com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, origPlaylist.localBroadcast);
        return;
      } else if (origPlaylist == null) {
        playlist = null;
      } else {
        Resources res = getResources();
        if (res == null) {
          playlist = null;
        } else {
          // The expander starts from the original playlist's id and current file name.
          expander = new Playlist.PlaylistExpander(origPlaylist.localBroadcast, origPlaylist.currentFileName);
          if (expander == null) {
            playlist = null;
          } else {
            // The four resource id extras default to 0, so a caller must supply a string-array
            // resource for each.
            String strNewFiles[] = res.getStringArray(resFiles);
            String strTitles[] = res.getStringArray(resTitles);
            String strDescriptions[] = res.getStringArray(resDescrips);
            String strTypes[] = res.getStringArray(resTypes);

            // The expanded playlist keeps the original's load, shuffle and repeat modes and owner id.
            expander.loadMode = origPlaylist.loadMode;
            expander.playlistMode = origPlaylist.playlistMode;
            expander.repeatMode = origPlaylist.repeatMode;
            expander.id = origPlaylist.id;
            playlist = expander.expand(strNewFiles, strTitles, strDescriptions, strTypes).build();
          }
        }
      }

      // A cancel during expand() is reported as CANCELLED_EXPANDING even when a playlist was
      // built.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, origPlaylist.localBroadcast);
        return;
      }

      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the playlist from before expansion; the new one then replaces
        // loadedPlaylist and its id goes out in the broadcast.
        AudioService.onPlaylistExpanded(origPlaylist);
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = playlist;
          broadcast.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.PLAYLIST_ID", playlist.localBroadcast);
          broadcastManager.sendBroadcast(broadcast);
        }
        // Saving runs after the EXPANDED broadcast and changes the stored status to SAVING and
        // then SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(playlist, strFilename);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, origPlaylist.localBroadcast);
      }
    } else if ((getPrefix() + "action.SAVE").equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist;

      // Saves whatever the last load or expansion left in the static field; a null playlist gives
      // ERROR_SAVING.
      playlist = loadedPlaylist;
      String strFilename = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME");

      savePlaylist(playlist, strFilename);
    } else if ((getPrefix() + "action.CANCEL").equals(action)) {
      // handled in onStartCommand()
    }
  }

  /**
   * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL can
   * interrupt the work the worker thread is doing. stopSelf() with no start id asks the service to
   * stop even if other intents are waiting. The CANCEL intent is still passed to super and reaches
   * onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String strAction = intent.getAction();
      if ((getPrefix() + "action.CANCEL").equals(strAction)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
