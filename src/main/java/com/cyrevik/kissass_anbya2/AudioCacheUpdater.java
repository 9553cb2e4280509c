/*
 * Handles one finished download per intent on a worker thread. It uses the map registered for
 * AUDIO_CACHE_FILENAME, or else the file's contents, or else a fresh map. It then marks KEY as
 * cached and DOWNLOADED under PATH's file name and writes the whole map back through
 * AudioCacheSaver.write. The result goes out as a local broadcast ending in SAVED or ERROR.
 */
package com.cyrevik.kissass_anbya2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download (KEY, PATH) in a cache file other than AudioCacheService's current
 * one: in its registered map when there is one, and in the file.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.cyrevik.kissass_anbya2.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started in the foreground by AudioCacheService.
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fn = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fn);
            // A registered map is changed in place, so everyone holding it sees the update. A map
            // that was read or made here is only written to the file and is never registered.
            if (map == null) {
                map = getFileStreamPath(fn).exists() ? AudioCacheLoader.read(this, fn) : new AudioCacheMap(null);
            }
            // setPath keeps only PATH's file name, and getPath later joins that name to the cache
            // directory.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            // setState notifies the map's statusListener, but a map read from the file or made
            // here has none.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fn, map);
        } catch (Exception e) {
            // A failure in reading, updating or writing gives ERROR.
            result = "ERROR";
        }
        // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them) go back with the result.
        Intent broadcast = new Intent("com.cyrevik.kissass_anbya2.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
