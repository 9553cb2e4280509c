/*
 * Fallback for Audio23996 when no tag data is used. It resets the track state and prepares the
 * dialog, assigns the item's title and description with the rest blank, then sets showingTrackInfo
 * and shows dialog 2.
 */
package com.cyrevik.kissass_anbya2;

final class Audio23996_ShowTrackInfoRunnable implements Runnable {
	final Audio23996 audio;
	final AudioItem item;
	Audio23996_ShowTrackInfoRunnable(Audio23996 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		// With no track info, only title and description come from the item and the rest stay
		// empty; dialog 2 replaces dialog 3.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The views are updated only after every field holds its new value.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
