/*
 * Declares what a binding to the cache service offers over one cache map keyed by URL. It covers
 * lookups of an entry's record, path and cached state; setters for its progress, state and flag;
 * and starting, cancelling and deleting downloads. StatusListener receives the key and the new
 * state of an entry that changes.
 */
package com.cyrevik.kissass_anbya2;

import android.app.PendingIntent;

/**
 * The bound cache API of AudioCacheService: the records of one URL-keyed cache map and the
 * downloads into it.
 */
public interface CacheHandle {

    /** Told of each change of an entry's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isCached(String key);

    String getPath(String key);

    /**
     * Takes a bare file name rather than a URL key, unlike the other lookups.
     */
    String getCacheFilePath(String fileName);

    void setProgress(String key, int progress);

    void setState(String key, CacheItem.CacheState state);

    void setFlag(String key, boolean flag);

    boolean download(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String key);

    void cancelDownload(String key);

    void preloadFile(String fn);

    void setCurrent(String fn);
}
