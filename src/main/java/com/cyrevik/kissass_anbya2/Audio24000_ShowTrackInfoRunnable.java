/*
 * When run, resets the Audio24000 track fields and prepares the dialog, fills title and
 * description from the item and blanks the rest. It then shows dialog 2 with showingTrackInfo set.
 */
package com.cyrevik.kissass_anbya2;

/**
 * Same display as the TrackInfoListener path, but with no tag info: artist, album and year are
 * always empty.
 */
final class Audio24000_ShowTrackInfoRunnable implements Runnable {
    final Audio24000 audio;
    final AudioItem item;

    Audio24000_ShowTrackInfoRunnable(Audio24000 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 goes first so it is not left open beneath dialog 2.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here the orientation lock is set before the fields, unlike the callback path.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views update once all six fields hold this item's values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
