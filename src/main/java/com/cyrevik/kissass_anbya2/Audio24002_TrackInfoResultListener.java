/*
 * Per-item listener for Audio24002's metadata lookup: results reach showTrackInfo, and errors with
 * codes -3 or -1 leave their HTML in lastBadHtml.
 */
package com.cyrevik.kissass_anbya2;

final class Audio24002_TrackInfoResultListener implements MetadataTask.ResultListener {
  final Audio24002 activity;
  final AudioItem item;
  
  Audio24002_TrackInfoResultListener(Audio24002 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(DialogResult result) {
    // Passes the item captured when this listener was created.
    activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
    if (code == -3 || code == -1)
      activity.lastBadHtml = html; 
  }
}
