/*
 * Fills the Audio24001 track-info fields from an AudioItem and the metadata passed to onTrackInfo,
 * then shows the track-info dialog. Title and description always come from the item. Artist, album
 * and year come from the metadata, or are set empty when it is null.
 */
package com.cyrevik.kissass_anbya2;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;
	final Audio24001 audio;

	TrackInfoLoadedListener(Audio24001 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
