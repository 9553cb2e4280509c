/*
 * Shows the track-info dialog for an AudioItem without looking up any metadata. Only the item's
 * title and description are filled in; artist, album, year and shoutcast are set empty.
 */
package com.cyrevik.kissass_anbya2;

final class TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio24001 audio;

	TrackInfoRunnable(Audio24001 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This mirrors TrackInfoLoadedListener without metadata, except that prepareTrackInfoDialog runs
		// before the fields are set.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The views are refreshed only after every field is assigned, so they show this item
		// rather than the cleared values.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
