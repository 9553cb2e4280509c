/*
 * Tag lookup callback for one Audio24000 item. It resets the track fields and writes the result's
 * artist, album and year, or blanks. It blanks Shoutcast, takes the description from the item and
 * updates the views, then prepares and shows dialog 2.
 */
package com.cyrevik.kissass_anbya2;

/**
 * Shows dialog 2 with the loaded tag fields. Item title and description come from the AudioItem.
 */
final class Audio24000_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio24000 audio;
    final AudioItem item;

    Audio24000_TrackInfoLoadedListener(Audio24000 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Cleared before any assignment, so the reset cannot wipe the new values.
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than keeping the
        // previous track's values.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // No tag source feeds Shoutcast, so it is blanked whether or not info arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before showDialog so the flag is already true when the dialog is built.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
