/*
 * Fallback display for Audio24002: calls hideTrackInfoLoading and refreshTrackInfoView, sets title
 * and description from the item with the rest blank, binds the fields and shows dialog 2.
 */
package com.cyrevik.kissass_anbya2;

final class Audio24002_ShowTrackInfoRunnable implements Runnable {
  final Audio24002 activity;
  
  final AudioItem item;
  
  Audio24002_ShowTrackInfoRunnable(Audio24002 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.hideTrackInfoLoading();
    // The fallback fills only title and description; artist, album, year and Shoutcast are
    // blanked. The view refresh comes before those fields are set.
    activity.refreshTrackInfoView();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.bindTrackInfoFields();
    // Set before showDialog(2), so the flag is already true when the dialog opens.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
