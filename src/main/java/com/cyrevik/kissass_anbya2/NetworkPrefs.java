/*
 * Each call reads the external storage state afresh, so every answer reflects the mount state at
 * that moment.
 */
package com.cyrevik.kissass_anbya2;

import android.os.Environment;

/** The switches of the audio cache. The cache lies on external storage, so they follow its state. */
public class NetworkPrefs {

    /** Cached files may be used: the storage is there to read. */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still lets cached files be used, while isAllowed is false for it.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Files may be downloaded into and deleted from the cache: the storage is there to write. */
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A queued download may be requested again. */
    public static boolean isDownloadAllowed() {
        return isAllowed();
    }
}
