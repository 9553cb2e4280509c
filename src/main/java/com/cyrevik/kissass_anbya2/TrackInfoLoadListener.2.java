package com.cyrevik.kissass_anbya2;

/**
 * Fills the track-info fields from the lookup and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadListener 
	implements TrackInfoListener 
{
	final Audio24003 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio24003 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo tInfo) {
		activity.removeDialog(3);
		Audio24003.stopTitleBlink(activity);
		activity.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked so values from a previous track
		// are not shown.
		if (tInfo != null) {
			activity.trackInfoArtist = tInfo.artist;
			activity.trackInfoAlbum = tInfo.album;
			activity.trackInfoYear = tInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio24003.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// State is reset here after the fields are set, whereas BasicTrackInfoRunnable resets
		// before setting them.
		Audio24003.resetTrackInfoState(activity);
		activity.showDialog(2);
	}
	
}
