/*
 * Writes one Audio23998 item's tag lookup result into the activity's track fields, with title and
 * description always taken from the item. It then prepares and shows dialog 2.
 */
package com.cyrevik.kissass_anbya2;

final class Audio23998_TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio23998 activity;
	final AudioItem item;
	Audio23998_TrackInfoLoadedListener(Audio23998 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	final public void onTrackInfo(TrackInfo track)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackTitle = item.title;
		if(track != null)
		{
			activity.trackArtist = track.artist;
			activity.trackAlbum = track.album;
			activity.trackYear = track.year;
		}
		else
		{
			// A null track blanks these fields so values from an earlier track are not shown.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// Shoutcast is never filled from the tags and is blanked on both paths.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// All fields are set before binding, so the bind sees them.
		activity.updateTrackInfoViews();
		// The flag is set before showDialog(2), so it is already true when the dialog opens.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

}
