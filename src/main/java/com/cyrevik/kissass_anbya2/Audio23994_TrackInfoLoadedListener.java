/*
 * Callback for one item's finished tag lookup. It copies the tag fields, or blanks when none came
 * back, into the activity's shared trackInfo fields beside the item's title and description. It
 * then marks the activity as showing track info and opens dialog 2.
 */
package com.cyrevik.kissass_anbya2;

final class Audio23994_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio23994 audio23994;
    final AudioItem item;

    Audio23994_TrackInfoLoadedListener(final Audio23994 audio23994, final AudioItem item) {
        this.item = item;
        this.audio23994 = audio23994;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.audio23994.removeDialog(3);
        // clearTrackInfo runs before any field is assigned, so whatever it resets cannot overwrite
        // the values set below.
        this.audio23994.clearTrackInfo();
        this.audio23994.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so values left over from an earlier item
        // are not shown.
        if (trackInfo != null) {
            this.audio23994.trackInfoArtist = trackInfo.artist;
            this.audio23994.trackInfoAlbum = trackInfo.album;
            this.audio23994.trackInfoYear = trackInfo.year;
        } else {
            this.audio23994.trackInfoArtist = "";
            this.audio23994.trackInfoAlbum = "";
            this.audio23994.trackInfoYear = "";
        }
        // Shoutcast text never comes from the tags, so it is blanked on both paths.
        this.audio23994.trackInfoShoutcast = "";
        this.audio23994.trackInfoDescription = this.item.description;
        this.audio23994.updateTrackInfoViews();
        // All track fields are assigned before showDialog(2), so the dialog sees this item's
        // values.
        this.audio23994.showingTrackInfo = true;
        this.audio23994.prepareTrackInfoDialog();
        this.audio23994.showDialog(2);
    }
}
