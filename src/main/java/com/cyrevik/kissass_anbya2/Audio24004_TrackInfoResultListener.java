/*
 * Connects a metadata task to the Audio24004 activity for one AudioItem: each result is forwarded
 * together with that item, and some button texts are kept in the activity's metadataMessage.
 */
package com.cyrevik.kissass_anbya2;

/**
 * Passes metadata results on to the activity and records button text.
 */
final class Audio24004_TrackInfoResultListener implements MetadataTask.ResultListener {
    final Audio24004 outer;
    final AudioItem item;

    Audio24004_TrackInfoResultListener(Audio24004 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DialogResult result) {
        // The item this listener was made with goes along with the result, so the activity knows
        // which track it is about.
        Audio24004.access$3300(this.outer, this.item, result);
    }


    @Override
    public final void onButton(String text, int code) {
        // Only codes -1 and -3 store the text. Any other code leaves metadataMessage unchanged.
        switch (code) {
            case -1:
            case -3:
                this.outer.metadataMessage = text;
        }
    }
}
