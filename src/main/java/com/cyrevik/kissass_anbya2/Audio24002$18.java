package com.cyrevik.kissass_anbya2;

final class Audio24002$18 implements Runnable {
  final Audio24002 this$0;
  
  final AudioItem val$item;
  
  Audio24002$18(Audio24002 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.hideTrackInfoLoading();
    // The fallback fills only title and description; artist, album, year and Shoutcast are
    // blanked. The view refresh comes before those fields are set.
    this$0.refreshTrackInfoView();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.bindTrackInfoFields();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
