/*
 * Takes one Audio24002 item's tag lookup result, removes dialog 3 and calls hideTrackInfoLoading.
 * It writes the result and the item's title and description into the track fields and binds them,
 * then sets the flag, refreshes the view and shows dialog 2.
 */
package com.cyrevik.kissass_anbya2;

final class Audio24002_TrackInfoLoadedListener implements TrackInfoListener {
  final Audio24002 activity;
  
  final AudioItem item;
  
  Audio24002_TrackInfoLoadedListener(Audio24002 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.hideTrackInfoLoading();
    activity.trackInfoTitle = item.title;
    // With no track info, artist, album and year are blanked so values from an earlier track are
    // not shown.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    } 
    // Fields are set before bindTrackInfoFields is called. The Shoutcast field is blanked whether
    // or not info arrived.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.bindTrackInfoFields();
    // Here the refresh follows binding, the reverse of the fallback runnable's order.
    activity.showingTrackInfo = true;
    activity.refreshTrackInfoView();
    activity.showDialog(2);
  }
}
