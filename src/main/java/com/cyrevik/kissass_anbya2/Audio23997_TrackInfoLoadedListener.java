/*
 * Takes the tag lookup result for one Audio23997 item and writes it, with the item's title and
 * description, into the activity's track info fields. applyTrackInfo then sees every field; after
 * it the flag is set, refreshTrackInfo runs and dialog 2 opens.
 */
package com.cyrevik.kissass_anbya2;

final class Audio23997_TrackInfoLoadedListener implements TrackInfoListener
{
  Audio23997_TrackInfoLoadedListener(Audio23997 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog is closed and the fetch stopped before the results are applied.
    activity.removeDialog(3);
    activity.killGetTrackInfo();

    activity.trackInfoTitle = item.title;

    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      // A null result leaves empty strings rather than nulls.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Cleared on both paths.
    activity.trackInfoShoutcast = "";

    // The description always comes from the item, never from the tags.
    activity.trackInfoDescription = item.description;
    activity.applyTrackInfo();

    // Flag and refresh come before dialog 2 is shown.
    activity.showingTrackInfo = true;
    activity.refreshTrackInfo();
    activity.showDialog(2);

    return;
  }

  final private Audio23997 activity;
  final private AudioItem item;
}
