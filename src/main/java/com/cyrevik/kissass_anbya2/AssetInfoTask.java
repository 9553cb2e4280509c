/*
 * Reads tags from a bundled asset with MediaMetadataRetriever. Each constructor passes null for
 * the other listener kind, so exactly one of the two listeners is set.
 */
package com.cyrevik.kissass_anbya2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset; execute(getAssets().openFd(path)). */
final class AssetInfoTask extends LoadTask.TagTask<AssetFileDescriptor> {

    AssetInfoTask(LoadTask.Listener listener) {
        super(listener, null);
    }

    AssetInfoTask(TrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // An asset's descriptor can point into the whole APK file, so the offset and length mark
        // where this asset's bytes lie.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
}
