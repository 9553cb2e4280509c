/*
 * Puts one item's tag lookup result into Audio23995's shared track info fields, then shows dialog
 * 2, using static helpers with the activity passed in.
 */
package com.cyrevik.kissass_anbya2;

final class Audio23995_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio23995 audio;
	final AudioItem item;
	Audio23995_TrackInfoLoadedListener(Audio23995 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		// Cleared before any assignment, so the clear cannot wipe the new values.
		Audio23995.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty rather than null; title and description
		// always come from the item.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else { audio.trackInfoArtist = ""; audio.trackInfoAlbum = ""; audio.trackInfoYear = ""; }
		audio.trackInfoShoutcast = ""; audio.trackInfoDescription = item.description;
		Audio23995.updateTrackInfoViews(audio);
		// The flag and all fields are set before showDialog(2), so the dialog is built from this
		// item's values.
		audio.showingTrackInfo = true;
		Audio23995.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
