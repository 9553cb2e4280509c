package com.cyrevik.kissass_anbya2;

final class Audio24002$16 implements MetadataTask.ResultListener {
  final Audio24002 this$0;
  final AudioItem pasItem;
  
  Audio24002$16(Audio24002 audio, AudioItem item) {
    this$0 = audio;
    pasItem = item;
  }
  
  @Override
  public final void onResult(DialogResult result) {
    // Passes the item captured when this listener was created.
    this$0.showTrackInfo(this.pasItem, result);
  }
  
  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
    if (code == -3 || code == -1)
      this$0.lastBadHtml = html; 
  }
}
