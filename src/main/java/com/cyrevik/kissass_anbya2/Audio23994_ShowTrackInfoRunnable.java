/*
 * Holds an activity and an item. When run, it rewrites the activity's shared trackInfo fields and
 * its showingTrackInfo flag, then asks for dialog 2. Android expects dialog calls on the main
 * thread.
 */
package com.cyrevik.kissass_anbya2;

/**
 * Fallback when no track info is available: shows dialog 2 with only the item's title and
 * description.
 */
final class Audio23994_ShowTrackInfoRunnable implements Runnable {
    final Audio23994 audio23994;
    final AudioItem item;

    Audio23994_ShowTrackInfoRunnable(final Audio23994 audio23994, final AudioItem item) {
        this.audio23994 = audio23994;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it is not left open beneath dialog 2.
        this.audio23994.removeDialog(3);
        this.audio23994.clearTrackInfo();
        this.audio23994.prepareTrackInfoDialog();
        this.audio23994.trackInfoTitle = this.item.title;
        // Fields are cleared explicitly so values from an earlier item are not shown.
        this.audio23994.trackInfoArtist = "";
        this.audio23994.trackInfoAlbum = "";
        this.audio23994.trackInfoYear = "";
        this.audio23994.trackInfoShoutcast = "";
        this.audio23994.trackInfoDescription = this.item.description;
        this.audio23994.updateTrackInfoViews();
        this.audio23994.showingTrackInfo = true;
        this.audio23994.showDialog(2);
    }
}
