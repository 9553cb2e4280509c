/*
 * On Audio23998, resets the trackTitle, trackArtist and related fields and fills title and
 * description from the item, leaving the others empty. It then flags showingTrackInfo and shows
 * dialog 2.
 */
package com.cyrevik.kissass_anbya2;

final class Audio23998_ShowTrackInfoRunnable implements Runnable
{
	final Audio23998 activity;
	final AudioItem item;
	Audio23998_ShowTrackInfoRunnable(Audio23998 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	final public void run()
	{
		// Same steps as the load callback, but without track data. Here prepareTrackInfoDialog
		// runs before the fields are set.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// The views are bound only after all six fields are set.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
