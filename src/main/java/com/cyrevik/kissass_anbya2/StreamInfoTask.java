/*
 * Reads a track's tags off the main thread by giving the shared tag-reading task its data source
 * from a string. The constructor chosen decides which listener the task reports to.
 */
package com.cyrevik.kissass_anbya2;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file path or an http(s) URL; execute(url). */
final class StreamInfoTask extends LoadTask.TagTask<String> {

    /**
     * Only the LoadTask listener is given; the TrackInfoListener slot stays null.
     */
    StreamInfoTask(LoadTask.Listener listener) {
        super(listener, null);
    }

    /**
     * Only the TrackInfoListener is given; the LoadTask listener slot stays null.
     */
    StreamInfoTask(TrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The form with headers takes a URL as well as a path.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
