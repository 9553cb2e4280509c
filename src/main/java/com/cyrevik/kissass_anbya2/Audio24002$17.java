package com.cyrevik.kissass_anbya2;

final class Audio24002$17 implements TrackInfoListener {
  final Audio24002 this$0;
  
  final AudioItem val$item;
  
  Audio24002$17(Audio24002 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    this$0.hideTrackInfoLoading();
    this$0.trackInfoTitle = val$item.title;
    // With no track info, artist, album and year are blanked so values from an earlier track are
    // not shown.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    } 
    // Fields are set before bindTrackInfoFields is called. The Shoutcast field is blanked whether
    // or not info arrived.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.bindTrackInfoFields();
    this$0.showingTrackInfo = true;
    this$0.refreshTrackInfoView();
    this$0.showDialog(2);
  }
}
