/*
 * Receives a tag reader's result on the main thread.
 */
package com.cyrevik.kissass_anbya2;

/** Gets the tags AssetInfoTask or StreamInfoTask read, on the main thread; null when none could be read. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
