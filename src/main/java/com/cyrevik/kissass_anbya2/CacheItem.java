/*
 * A plain mutable, serializable record the cache keeps per URL: whether the file is present, its
 * name, its state and its download progress.
 */
package com.cyrevik.kissass_anbya2;

import java.io.Serializable;

/** The cache record of one URL. */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The file is in the cache. */
    public boolean cached;
    /** The name of the cached file, under the cache directory. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * Package-private, unlike the other fields, so only code in this package reads or sets it.
     */
    int progress;

    /**
     * Returns a new record on each call, so changing one never affects another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
