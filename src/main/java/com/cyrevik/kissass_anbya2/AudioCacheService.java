/*
 * Keeps a map of audio items for one named cache file. It hands downloads to FileDownloader and
 * the loading and saving of map files to AudioCacheLoader and AudioCacheSaver, then follows their
 * results through local broadcasts. Requests arrive as start commands or as CacheHandle calls on a
 * bound instance. Four inner receivers, registered in onCreate, update the live map, the
 * pending-download set and the saving, loading and pending file names, then rebroadcast AudioCache
 * events. startSaver puts a map into the static cacheMaps registry before starting the saver, and
 * switchCurrent and mergeAndDelete look a map up there after LOADED. While downloads run the
 * service stays in the foreground; after the last one it saves the map if it changed.
 */
package com.cyrevik.kissass_anbya2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHandle {

    /**
     * Name of the private SharedPreferences file. In this class it holds only the notfound_ flags
     * that markNotFound writes and isNotFound reads.
     */
    private static final String SERVICE_PREFS = "AudioCacheService";
    /**
     * Prefix joined to a cache file name to form its flag key, so "a.cache" is stored under
     * "notfound_a.cache".
     */
    private static final String PREFIX_NOTFOUND = "notfound_";

    /**
     * Static registry shared by every instance and created lazily by putCacheMap. It stays null
     * until the first put, so getCacheMap checks for null. ConcurrentHashMap rejects null values,
     * which is why putCacheMap removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file the live cacheMap belongs to. Empty means none has been chosen yet, and
     * setCurrent then adopts the new file in place. download sends it with each request so that
     * downloader events can be matched back to a file.
     */
    private String currentFileName = "";

    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Time the most recent saver was started. markSaved copies it, not the finish time, into
     * lastSaveTime, so changes made while that save ran still count as unsaved.
     */
    private long saveStartTime;

    /**
     * File name of the save in progress, or empty. startSaver drops a second request for the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * File name of the load in progress, or empty. loadFile skips a repeat request for it, and the
     * loader receiver acts on non-merge results only for this name.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR.
     */
    private String pendingFileName = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns removals reported by a map into DELETED or ERROR broadcasts. switchCurrent and
     * mergeAndDelete attach it to each map they make current.
     */
    private AudioCacheMap.CacheRemovalListener cacheListener = new AudioCacheMap.CacheRemovalListener() {

        @Override
        public void onRemoved(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The live map, package-private. It starts with only the removal listener, and onCreate adds
     * the status listener. switchCurrent and mergeAndDelete replace it, and onDestroy sets it to
     * null, which is why every CacheHandle method checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * Each status change marks the cache dirty, broadcasts STATUS_CHANGE and then calls
     * statusListener if one is set. Because markChanged runs here, any setState on the live map
     * makes hasChanges true.
     */
    private CacheHandle.StatusListener statusChangeListener = new CacheHandle.StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            markChanged();
            sendStatusBroadcast(status, key);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    private CacheHandle.StatusListener statusListener;


    /**
     * Stamps the change time in wall-clock millis, and hasChanges compares it with lastSaveTime.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Keys of downloads this service tracks. The set is null when empty because removePending
     * drops it after the last key goes, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads started by download(). Only onDownloadFinished lowers it, and it is
     * clamped at zero there.
     */
    private int activeDownloads;

    public AudioCacheService() {
    }

    /**
     * Stores the map under the name, or removes that entry when the map is null. A null or empty
     * name does nothing.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }

            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is stored under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }


    /**
     * Starts a save of the live map under the given name, with no check for changes. The
     * SAVE_CACHE action and setCurrent call it.
     */
    private void saveCache(String fileName) {

        startSaver(fileName, cacheMap);
    }

    /**
     * Saves under currentFileName only if something changed. startSaver ignores the call when
     * currentFileName is empty.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Handles results from AudioCacheUpdater for cache files other than the current one. SAVED
     * fires the autoplay PendingIntent if one was asked for, then broadcasts DOWNLOADED. In all
     * three cases a key that is still pending is removed and counted as finished, so the
     * foreground state can end.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.kissass_anbya2.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so the download result is
                                // still reported.
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                //ignore
                            }
                        }
                    }
                    // Only a key found in pendingDownloads reaches onDownloadFinished. Other keys
                    // are only rebroadcast and leave activeDownloads alone.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cyrevik.kissass_anbya2.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.cyrevik.kissass_anbya2.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events, keyed by the source URI. An event concerns this service when
     * its AUDIO_CACHE_FILENAME equals currentFileName, or when the live map already has an entry
     * for the key. The map is updated only in those cases.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fn = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.AUDIO_CACHE_FILENAME");
            // False when the filename extra is missing, so such events depend on cacheMap.hasEntry
            // alone.
            boolean current = fn != null && fn.equals(currentFileName);
            if ("com.cyrevik.kissass_anbya2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // download() already adds the key. ArraySet keeps one copy of each key, so
                        // adding it again changes nothing.
                        addPending(key);
                        sendDownloadingBroadcast(key, path);
                    }
                }
            }
            if ("com.cyrevik.kissass_anbya2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean finished = false;
                    if (current || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.TO_PATH");
                        // The flag is set true here and false when delete resets an entry. It is
                        // set before the state change that notifies listeners.
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //ignore
                                }
                            }
                        }
                        // For the current file the download counts as finished even if it is not
                        // pending; for other files only a pending key counts. This is worked out
                        // before removePending, which would make isPending false.
                        if (current || isPending(key)) {
                            finished = true;
                        }
                        removePending(key);
                        broadcastDownloaded(key, path);
                        if (finished) {
                            onDownloadFinished();
                        }
                    }
                    // downloads for another cache file are recorded by the updater
                    if (!current) {
                        String path = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.TO_PATH");
                        sendUpdaterSet(fn, key, path, intent);
                    }
                }
            } else if ("com.cyrevik.kissass_anbya2.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasEntry(key)) {
                        // Missing extras give 0. Both values are cast to int for setProgress, so
                        // byte counts above Integer.MAX_VALUE do not keep their value.
                        long progress = intent.getLongExtra("com.cyrevik.kissass_anbya2.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.cyrevik.kissass_anbya2.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.TO_PATH");
                        // Shows the last path segment, so "/data/cache/a.mp3" becomes "a.mp3".
                        String name = path != null ? fileNameOf(path) : "";
                        Notification n = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id that download passes to startForeground, so it updates
                        // the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.cyrevik.kissass_anbya2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasEntry(key)) {
                        // The state is changed only for an event that concerns this service.
                        // Pending clean-up below is decided separately, so a pending key is still
                        // released.
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    }
                    if (current || isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.cyrevik.kissass_anbya2.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasEntry(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE");
                        // Forwards the downloader's message when there is one, and otherwise sends
                        // an error without a message.
                        if (message != null && message.length() > 0) {
                            broadcastError(key, message);
                        } else {
                            broadcastError();
                        }
                    }
                    if (current || isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. LOADED with MERGE_AND_DELETE comes from preloadFile: its
     * map is merged in and the file is deleted. Without that extra, only a load of currentFileName
     * is accepted. FILE_NOT_FOUND for a preload records a flag so that preloadFile skips that file
     * later.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.kissass_anbya2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fn = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FILENAME");
                if (fn != null && fn.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.cyrevik.kissass_anbya2.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // LOADED is broadcast only when mergeAndDelete found a registered map for
                        // a file that is not the current one.
                        if (mergeAndDelete(fn)) {
                            markChanged();
                            broadcastLoaded(fn);
                        }
                    } else {
                        if (fn.equals(currentFileName)) {
                            // inPlace makes switchCurrent pass the live map to the loaded map's
                            // mergeFrom before swapping. loadingFileName still equals fn during
                            // this call, so if no map is registered, the loadFile inside
                            // switchCurrent starts nothing.
                            switchCurrent(fn, true);
                            if (fn.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            markChanged();
                            broadcastLoaded(fn);
                            loadingFileName = "";
                        }
                    }

                }
            } else if ("com.cyrevik.kissass_anbya2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FILENAME");
                // Only the load this service started is reported as cancelled.
                if (fn != null && fn.equals(loadingFileName)) {
                    broadcastCancelled(fn);
                    loadingFileName = "";
                }
            } else if ("com.cyrevik.kissass_anbya2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fn = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.cyrevik.kissass_anbya2.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // markNotFound is static, so it is given this service as its Context.
                    AudioCacheService.markNotFound(AudioCacheService.this, fn);
                } else {
                    if (fn != null && fn.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.cyrevik.kissass_anbya2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.cyrevik.kissass_anbya2.extra.MERGE_AND_DELETE", false);
                // Errors from a preload are dropped. No not-found flag is written, so a later
                // preloadFile call tries the file again.
                if (!merge) {
                    if (fn != null && fn.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Records in preferences that fn had no file. apply writes asynchronously. isNotFound reads
     * this flag, and preloadFile then skips fn.
     */
    private static void markNotFound(Context context, String fn) {
        if (fn != null && fn.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFIX_NOTFOUND + fn, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles only results for the save named in savingFileName. SAVED moves lastSaveTime to that
     * save's start time. Every outcome clears savingFileName, so a new save can start, then runs
     * any load queued in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.kissass_anbya2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fn = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FILENAME");
                if (fn != null && fn.equals(savingFileName)) {
                    markSaved();
                    sendSavedBroadcast(fn);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        // loadFile clears pendingFileName itself when the names match. Clearing it
                        // here also covers the case where loadFile skipped because that file was
                        // already loading.
                        pendingFileName = "";
                    }
                }
            } else if ("com.cyrevik.kissass_anbya2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FILENAME");
                if (fn != null && fn.equals(savingFileName)) {
                    broadcastCancelled(fn);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }

                }
            } else if ("com.cyrevik.kissass_anbya2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FILENAME");
                if (fn != null && fn.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Registers the map before starting the saver, which receives only the file name. On API 26
     * and later, ContextCompat.startForegroundService uses startForegroundService. A second
     * request for the name already being saved is dropped, not queued. A request for another name
     * replaces savingFileName, and results from the first save are then ignored.
     */
    private void startSaver(String fn, AudioCacheMap map) {
        if (fn != null && fn.length() > 0 && map != null) {
            if (!fn.equals(savingFileName)) {
                Intent save = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fn, map);
                save.putExtra("com.cyrevik.kissass_anbya2.extra.FILENAME", fn);
                savingFileName = fn;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, save);
            }
        }
    }


    /**
     * Compares wall-clock millis. A change at 1000 after a save at 900 counts; a change and a save
     * in the same millisecond do not. lastSaveTime moves only when the saver reports SAVED, and
     * then to the time that save was started.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Makes fn current. If a map is registered for fn, it gets this service's listeners and
     * becomes live, with an optional merge first. If not, a fresh empty map is registered and a
     * load starts, and LOADED for fn later calls this method again with inPlace true.
     */
    private void switchCurrent(String fn, boolean inPlace) {
        AudioCacheMap am = getCacheMap(fn);
        if (am != null) {
            am.removalListener = cacheListener;
            am.statusListener = statusChangeListener;
            // The identity check avoids merging a map into itself when fn's registered map already
            // is the live one.
            if (inPlace && cacheMap != null && am != cacheMap) {
                am.mergeFrom(cacheMap);
            }
            cacheMap = am;
        } else {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = statusChangeListener;
            putCacheMap(fn, cacheMap);
            loadFile(fn);
        }
        currentFileName = fn;
    }

    // Merges the map loaded from another cache file into the current one and deletes that file.
    private boolean mergeAndDelete(String fn) {
        if (fn != null && fn.length() > 0) {
            if (!fn.equals(currentFileName)) {
                // The loaded map becomes the live map. Its mergeFrom receives the previous live
                // map, and the result is registered under currentFileName in place of the old
                // entry.
                AudioCacheMap map = getCacheMap(fn);
                if (map != null) {
                    if (map != null) {
                        map.removalListener = cacheListener;
                        map.statusListener = statusChangeListener;
                        if (map != cacheMap && cacheMap != null) {
                            map.mergeFrom(cacheMap);
                        }
                        cacheMap = map;
                        putCacheMap(currentFileName, cacheMap);
                    }
                    // getFileStreamPath resolves fn in the app's private files directory. The file
                    // is deleted on a FileDeleteTask, and the callback ignores the result.
                    File f = getFileStreamPath(fn);
                    final String path = f.getAbsolutePath();
                    if (f.exists()) {
                        FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {

                            }
                        });
                        fdt.execute(path);
                    }
                    // The not-found flag stops preloadFile from asking for fn again. The registry
                    // entry for fn is removed, so the merged map stays registered only under
                    // currentFileName.
                    markNotFound(this, fn);
                    if (fn != null && fn.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(fn);
                        }
                    }
                    // true tells the loader receiver to mark the cache changed and broadcast
                    // LOADED for fn.
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Starts AudioCacheLoader with only the file name, unless that same file is already loading.
     * Asking for another name replaces loadingFileName, and results for the earlier name are then
     * ignored.
     */
    void loadFile(String fn) {
        if (fn != null && fn.length() > 0) {
            if (!fn.equals(loadingFileName)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("com.cyrevik.kissass_anbya2.extra.FILENAME", fn);
                loadingFileName = fn;
                startService(load);
                if (fn.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Splits on the last '/', and tries '\\' only when there is no '/'. "dir\\a.mp3" gives
     * "a.mp3", "a.mp3" stays "a.mp3", and "x/" gives "".
     */
    private static String fileNameOf(String name) {
        if (name == null) {
            return "";
        }
        int p = name.lastIndexOf('/');
        if (p < 0) {
            p = name.lastIndexOf('\\');
        }
        if (p >= 0) {
            return name.substring(p + 1);
        }
        return name;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }


    /**
     * Sets up the service before any command or bind. It creates the "audio_cache" channel that
     * getNotificationBuilder posts to, makes sure a live map with the status listener exists, and
     * registers the four result receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers are registered; every broadcast helper uses it too.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);

            // Progress notifications stay hidden on the lock screen and use no badge, lights or
            // vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // Replaces a missing map, or the shared AudioCacheMap.EMPTY placeholder, with a map this
        // instance owns, so the listener assignment below does not touch the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusListener = statusChangeListener;


        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.kissass_anbya2.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyrevik.kissass_anbya2.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyrevik.kissass_anbya2.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyrevik.kissass_anbya2.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.kissass_anbya2.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.kissass_anbya2.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyrevik.kissass_anbya2.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.kissass_anbya2.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Registering the saver and loader receivers clears the saving and loading names,
                // so a new instance starts with no save or load in progress.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.kissass_anbya2.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyrevik.kissass_anbya2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyrevik.kissass_anbya2.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.kissass_anbya2.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.kissass_anbya2.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyrevik.kissass_anbya2.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.kissass_anbya2.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }


    }

    LocalBroadcastManager localBroadcast;


    /**
     * Unregisters the receivers, saves if changed, then detaches the listeners and drops the live
     * map. The saver receiver is already unregistered, so the result of this final save does not
     * reach this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because startSaver passes the live map to the
        // registry.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Dispatches on the action. START and SET_ITEM only get the service running. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFileName when no file name is given; if both are empty,
     * startSaver and loadFile ignore the call. START_NOT_STICKY means the system does not restart
     * the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.cyrevik.kissass_anbya2.AudioCache.action.START")) {

        } else if (action.equals("com.cyrevik.kissass_anbya2.AudioCache.action.SAVE_CACHE")) {
            String fn = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FILENAME");
            if (fn == null || fn.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fn = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyrevik.kissass_anbya2.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true; without it,
            // the save always runs.
            if (!onlyIfChanged || hasChanges()) {
                saveCache(fn);
            }
        } else if (action.equals("com.cyrevik.kissass_anbya2.AudioCache.action.LOAD_CACHE")) {
            String fn = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FILENAME");
            if (fn == null || fn.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fn = currentFileName;
                }
            }
            loadFile(fn);
        } else if (action.equals("com.cyrevik.kissass_anbya2.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyrevik.kissass_anbya2.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cyrevik.kissass_anbya2.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI");
            delete(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Tells listeners that the map for fn is loaded; LocalBroadcastManager keeps the broadcast
     * inside this app.
     */
    final void broadcastLoaded(String fn) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.kissass_anbya2.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.FILENAME", fn);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fn) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.kissass_anbya2.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.FILENAME", fn);
        localBroadcast.sendBroadcast(broadcast);
    }


    /**
     * Falls back to CacheItem.empty() when there is no live map, for example after onDestroy.
     */
    @Override
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }


    @Override
    public String getCacheFilePath(String fileName) {
        // Only joins the name to AudioCacheMap's directory; it does not check that the file
        // exists.
        return new File(AudioCacheMap.getDirectory(), fileName).getPath();
    }

    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public void setFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    @Override
    public boolean download(String key) {
        return download(key, false, false, null);
    }

    @Override
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // A cached entry whose file is gone falls through to a new download, as does any
                // entry when overwrite is true.
                if (!overwrite && cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    File f = new File(path);
                    if (f.exists()) {
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                        sendAlreadyInCacheBroadcast(key, path);
                        return true;
                    }
                }
                if (NetworkPrefs.isAllowed()) {
                    cacheMap.setState(key, CacheItem.CacheState.QUEUED);

                    File rootDir = new File(cacheMap.getDirectory());
                    rootDir.mkdirs();


                    String path = cacheMap.buildPath(key);
                    // The path built for the key is stored in the map first, and the downloader is
                    // then given the stored value.
                    cacheMap.setPath(key, path);

                    Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", key);
                    download.putExtra("com.cyrevik.kissass_anbya2.extra.TO_PATH", cacheMap.getPath(key));

                    download.putExtra("com.cyrevik.kissass_anbya2.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", autoplay);
                    // The current file name goes with the request, so later events can be matched
                    // to it even after setCurrent switches files; DOWNLOADED for another name is
                    // then passed on to the updater.
                    download.putExtra("com.cyrevik.kissass_anbya2.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    download.putExtra("com.cyrevik.kissass_anbya2.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        download.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // OVERWRITE is always false here. The overwrite argument only decides whether
                    // an existing cached copy is reused.
                    download.putExtra("com.cyrevik.kissass_anbya2.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    download.putStringArrayListExtra("com.cyrevik.kissass_anbya2.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // A started download raises activeDownloads and enters the foreground. Only
                    // onDownloadFinished lowers it again.
                    activeDownloads++;
                    // Every started download calls startForeground with the same id, which updates
                    // one notification in place.
                    startForeground(R.id.audio_download_notification, n);
                    startService(download);
                    // The key is added after startService. The receiver's DOWNLOADING handler adds
                    // it again, which has no effect.
                    addPending(key);
                    return true;
                }
            }
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so text and progress set by the PROGRESS handler stay in it until
        // changed. download resets only the text.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)

                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public boolean delete(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (NetworkPrefs.isAllowed()) {
                    if (cacheMap.isCached(key)) {
                        final String path = cacheMap.getPath(key);
                        if (path != null && path.length() > 0) {
                            File f = new File(path);
                            if (f.exists()) {
                                FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            cacheMap.setFlag(key, false);
                                            cacheMap.setState(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            // warn user
                                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                fdt.execute(path);
                                return true;
                            } else {
                                cacheMap.setFlag(key, false);
                                cacheMap.setState(key, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(key);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancel = new Intent("com.cyrevik.kissass_anbya2.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    cancel.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", key);
                    cancel.putExtra("com.cyrevik.kissass_anbya2.extra.TIMESTAMP", System.currentTimeMillis());
                    cancel.putExtra("com.cyrevik.kissass_anbya2.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancel);
                }
            }

        }
    }

    @Override
    public void preloadFile(String fn) {
        if (fn.length() > 0) {
            if (!isNotFound(fn)) {

                if (!fn.equals(currentFileName)) {
                    Intent preload = new Intent(this, AudioCacheLoader.class);
                    preload.putExtra("com.cyrevik.kissass_anbya2.extra.FILENAME", fn);
                    preload.putExtra("com.cyrevik.kissass_anbya2.extra.MERGE_AND_DELETE", true);
                    startService(preload);
                }
            }
        }
    }

    @Override
    public void setCurrent(String fn) {
        if (fn.length() > 0) {
            if (cacheMap != null) {
                if (fn.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrent(fn, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchCurrent(fn, false);
        }
    }

    /**
     * Reports a finished download with the same FROM_URI and TO_PATH extras that FileDownloader
     * uses.
     */
    void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.kissass_anbya2.AudioCache.broadcast.DOWNLOADED");

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", key);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Reads the flag written by markNotFound; an empty name or a missing flag gives false.
     */
    private boolean isNotFound(String fn) {
        if (fn.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREFIX_NOTFOUND + fn, false);
            }
        }
        return false;
    }

    /**
     * The fn parameter holds an item key, sent as the FILE extra. The status goes out as its enum
     * name.
     */
    private void sendStatusBroadcast(CacheItem.CacheState status, String fn) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.kissass_anbya2.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.STATUS", status.name());
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.FILE", fn);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.kissass_anbya2.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", key);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * The key parameter holds the cache file name, sent as FILENAME.
     */
    private void sendSavedBroadcast(String key) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.kissass_anbya2.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.FILENAME", key);
        localBroadcast.sendBroadcast(broadcast);
    }

    private void sendDownloadingBroadcast(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.kissass_anbya2.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", key);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Copies every extra of the downloader event, including AUTOPLAY and its PendingIntent, then
     * overwrites filename, key and path. Nothing is sent when any of the three is null or empty.
     * The AudioCacheUpdater broadcasts that updaterReceiver handles read KEY and PATH extras with
     * these same names.
     */
    private void sendUpdaterSet(String fn, String key, String path, Intent sourceIntent) {
        if (fn != null && !fn.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent set = new Intent("com.cyrevik.kissass_anbya2.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                set.putExtras(sourceIntent.getExtras());
            }
            set.putExtra("com.cyrevik.kissass_anbya2.extra.AUDIO_CACHE_FILENAME", fn);
            set.putExtra("com.cyrevik.kissass_anbya2.extra.KEY", key);
            set.putExtra("com.cyrevik.kissass_anbya2.extra.PATH", path);
            ContextCompat.startForegroundService(this, set);
        }
    }

    /**
     * Generic error with an empty FILE extra and no message, used when there is no specific key or
     * message.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.kissass_anbya2.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Error for one item; FILE carries the key and ERROR_MESSAGE the text shown to listeners.
     */
    void broadcastError(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.kissass_anbya2.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.FILE", key);
        localBroadcast.sendBroadcast(broadcast);
    }

    private void sendAlreadyInCacheBroadcast(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.kissass_anbya2.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", key);
        broadcast.putExtra("com.cyrevik.kissass_anbya2.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcast);
    }


    final boolean isPending(String key) {
        // A null key or a missing set counts as not pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            // The empty set is dropped, so isPending and the next addPending start from null.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            // ArraySet is created only when the first key arrives.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    // Leaves the foreground state and saves the cache once no download is running.
    private void onDownloadFinished() {
        // Clamping guards against finish events that were never counted, such as DOWNLOADED for
        // the current file without a pending key. Example: two downloads give 2, the first finish
        // gives 1 and the service stays in the foreground; the second gives 0, which saves and
        // removes the notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }


    /**
     * Example: a save starts at 900, a change happens at 950, and SAVED arrives at 1000.
     * lastSaveTime becomes 900, and 950 > 900 keeps the cache dirty.
     */
    private void markSaved() {
        lastSaveTime = saveStartTime;
    }
}
