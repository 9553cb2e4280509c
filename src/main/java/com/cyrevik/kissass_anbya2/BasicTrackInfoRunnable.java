package com.cyrevik.kissass_anbya2;

/**
 * Shows only the item's own title and description, with the other fields blank.
 */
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
		Audio24003.stopTitleBlink(activity);
		Audio24003.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio24003.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
