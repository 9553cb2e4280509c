/*
 * Per-item bridge from a metadata lookup to the activity. Results go to showTrackInfo with the
 * item captured at construction, and codes -3 and -1 leave their HTML in lastBadHtml.
 */
package com.cyrevik.kissass_anbya2;

/**
 * Receives the metadata lookup result for one audio item and hands it back to the activity.
 */
final class Audio23994_TrackInfoResultListener implements MetadataTask.ResultListener {
    final Audio23994 audio23994;
    final AudioItem item;

    Audio23994_TrackInfoResultListener(final Audio23994 audio23994, final AudioItem item) {
        this.audio23994 = audio23994;
        this.item = item;
    }

    @Override
    public final void onResult(final DialogResult dialogResult) {
        this.audio23994.showTrackInfo(this.item, dialogResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        switch (code) {
            // The default label comes first, but labels match by value, not position, so -3 and -1
            // still reach the assignment; -3 falls through into -1's body.
            default: {
                break;
            }
            case -3:
            case -1: {
                this.audio23994.lastBadHtml = lastBadHtml;
            }
        }
    }
}
