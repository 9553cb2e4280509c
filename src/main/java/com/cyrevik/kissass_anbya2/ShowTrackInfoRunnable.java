/*
 * Dismisses the owner's dialog 3 and sets its track-info fields to the item's title and
 * description, with artist, album, year and shoutcast blank. It then refreshes the views and shows
 * dialog 2.
 */
package com.cyrevik.kissass_anbya2;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio23999 owner;

	final AudioItem item;

	ShowTrackInfoRunnable(Audio23999 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.resetTrackInfoScroll();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
