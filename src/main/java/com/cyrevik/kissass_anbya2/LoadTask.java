/*
 * Gives the app's background lookups one AsyncTask base with no progress type; TagTask reads the
 * title, artist, album and year tags of one source. A subclass picks the source by implementing
 * setDataSource. The base then builds a TrackInfo on the worker thread and delivers it on the main
 * thread to whichever listener it was given.
 */
package com.cyrevik.kissass_anbya2;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups the screens keep in a field and cancel with cancel(true). A task
 * cancelled before its result delivers nothing: results go out in onPostExecute, which AsyncTask
 * skips for a cancelled task.
 */
abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {

    /** The screens' own listener: gets the stream status, or DialogResult.empty() for no data. */
    interface Listener {
        void onResult(DialogResult result);
    }

    /**
     * A tag read through MediaMetadataRetriever. A TrackInfoListener gets the tags, or null when
     * the source could not be read; a Listener gets DialogResult.empty() either way, since a
     * DialogResult has no place for tags.
     */
    abstract static class TagTask<P> extends LoadTask<P, TrackInfo> {
        /**
         * Either listener may be null; when both are set, only trackInfoListener is called.
         */
        private final Listener listener;
        private final TrackInfoListener trackInfoListener;

        TagTask(Listener listener, TrackInfoListener trackInfoListener) {
            this.listener = listener;
            this.trackInfoListener = trackInfoListener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, P source);

        @Override
        protected TrackInfo doInBackground(P... sources) {
            // A new retriever is made for each run and released in finally, whether the tags were
            // read or not.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only sources[0] is used. A RuntimeException, such as the
                // IllegalArgumentException setDataSource throws for an unusable source, becomes
                // the null result.
                setDataSource(retriever, sources[0]);
                // extractMetadata returns null for a tag the source lacks, so a successful
                // TrackInfo may still hold nulls.
                return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // nothing left to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (trackInfoListener != null) {
                trackInfoListener.onTrackInfo(info);
            } else {
                listener.onResult(DialogResult.empty());
            }
        }
    }
}
