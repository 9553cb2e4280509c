/*
 * Keeps CacheItem records keyed by URL. The getters fall back to CacheItem.empty() for an unknown
 * key and never add entries, while every setter creates the entry on first use. Stored paths are
 * rebuilt from the shared external directory on each read. State changes reach statusListener, and
 * only real changes do.
 */
package com.cyrevik.kissass_anbya2;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file, by URL. The cached files lie in one directory on external
 * storage, and a record keeps only its file's name.
 */
public class AudioCacheMap {

    public interface CacheRemovalListener {
        void onRemoved(String key, String path, boolean success);
    }

    /**
     * A shared instance with no removal listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheRemovalListener removalListener;
    CacheHandle.StatusListener statusListener;
    /**
     * A ConcurrentHashMap rejects null keys and values, so a null key throws in every method here.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cyrevik.kissass_anbya2/cache/audio").getPath();
    }

    boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    // The entry for key, made when there is none yet.
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    String getPath(String key) {
        String fileName = getItem(key).fileName;
        // An empty fileName gives "" instead of the bare directory path.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    void setPath(String key, String path) {
        // Only the last path component is kept; for example, "/x/cache/audio/ab_song.mp3" is
        // stored as "ab_song.mp3".
        entry(key).fileName = new File(path).getName();
    }

    // The URL's hash keeps apart files of the same name from different places.
    String buildPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + Uri.parse(key).getLastPathSegment()).getPath();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        // Setting the current state again is silent. The entry is still created even when no
        // change is reported.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    void setFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** The entries of other are taken over this map's. */
    void mergeFrom(AudioCacheMap other) {
        // putAll stores the other map's CacheItem objects themselves, so both maps then share
        // them. No listener is told.
        items.putAll(other.items);
    }
}
