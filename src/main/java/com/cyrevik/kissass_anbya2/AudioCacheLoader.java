/*
 * IntentService that, for each intent, deserializes a cache file from the app's private storage
 * and registers the resulting map with AudioCacheService. The outcome goes out as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast also carries the
 * request's FILENAME and its MERGE_AND_DELETE flag, which is false when absent, so receivers can
 * act on the original request. Intents are handled one at a time on the service's worker thread.
 */
package com.cyrevik.kissass_anbya2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

/** Reads a cache file into an AudioCacheMap and registers it with AudioCacheService under the file's name. */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.cyrevik.kissass_anbya2.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fn = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        // A missing file is reported as FILE_NOT_FOUND and is not treated as an error, and nothing
        // is registered for it.
        if (!getFileStreamPath(fn).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(fn, read(this, fn));
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.cyrevik.kissass_anbya2.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fn);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String fn) throws Exception {
        // No removal listener is set. The stream's entries are copied into the ConcurrentHashMap
        // behind items.
        AudioCacheMap map = new AudioCacheMap(null);
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fn)))) {
            // The file must hold a Map written by AudioCacheSaver.write. If the object is not a
            // Map, the cast throws and the exception reaches onHandleIntent, which reports ERROR.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        return map;
    }
}
