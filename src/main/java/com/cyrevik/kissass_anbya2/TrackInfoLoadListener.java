/*
 * When track info arrives, fills the owner's fields with the item's title and description and the
 * info's artist, album and year, then refreshes the views and shows dialog 2.
 */
package com.cyrevik.kissass_anbya2;

final class TrackInfoLoadListener implements TrackInfoListener
{
	final Audio23999 owner;

	final AudioItem item;

	TrackInfoLoadListener(Audio23999 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// Null info still shows the dialog, with those three fields blank.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoScroll();
		owner.showDialog(2);
	}

	
}
