/*
 * When run, fills Audio23995's track info fields from the item alone through static helpers that
 * take the activity as an argument. It then sets showingTrackInfo and shows dialog 2.
 */
package com.cyrevik.kissass_anbya2;

final class Audio23995_ShowTrackInfoRunnable implements Runnable {
	final Audio23995 audio;
	final AudioItem item;
	Audio23995_ShowTrackInfoRunnable(Audio23995 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		// With no track info, only title and description come from the item and the rest stay
		// empty; dialog 2 replaces dialog 3.
		audio.removeDialog(3);
		Audio23995.clearTrackInfo(audio);
		// Here the dialog is prepared before the fields are assigned, the reverse of the
		// loaded-listener order.
		Audio23995.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio23995.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
