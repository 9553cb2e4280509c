package com.cyrevik.kissass_anbya2;

/**
 * Receives the metadata lookup result for one audio item and hands it back to the activity.
 */
final class Audio23994$16 implements MetadataTask.ResultListener {
    final Audio23994 audio23994;
    final AudioItem val$id;

    Audio23994$16(final Audio23994 audio23994, final AudioItem id) {
        this.audio23994 = audio23994;
        this.val$id = id;
    }

    @Override
    public final void onResult(final DialogResult dialogResult) {
        this.audio23994.showTrackInfo(this.val$id, dialogResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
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
