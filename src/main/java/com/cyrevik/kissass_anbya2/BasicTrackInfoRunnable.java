/*
 * Fills Audio24003's track-info fields from one AudioItem, using only its title and description
 * and blanking artist, album, year and Shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.cyrevik.kissass_anbya2;

final class BasicTrackInfoRunnable implements Runnable {

	final Audio24003 activity;
	final AudioItem item;
	
	BasicTrackInfoRunnable(Audio24003 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
