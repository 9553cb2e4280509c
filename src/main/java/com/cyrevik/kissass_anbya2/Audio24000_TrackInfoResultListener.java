/*
 * Per-item listener for Audio24000: onResult hands the result and the captured item to
 * showTrackInfo, and onError stores its string in lastBad7Html for codes -3 and -1.
 */
package com.cyrevik.kissass_anbya2;

/**
 * Forwards a track-info text result to the activity. Keeps the HTML only for the failure codes
 * listed.
 */
final class Audio24000_TrackInfoResultListener implements MetadataTask.ResultListener {
    final Audio24000 audio;
    final AudioItem item;

    Audio24000_TrackInfoResultListener(Audio24000 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // For every other error code, html is dropped.
        if (errorCode == -3 || errorCode == -1) {
            // Each qualifying error replaces the earlier string.
            audio.lastBad7Html = html;
        }
    }
}
