/*
 * Bridge from a metadata lookup to Audio23997: results go to showShoutcastInfo with the captured
 * item, and for two codes the error string is stored in lastBadHtml.
 */
package com.cyrevik.kissass_anbya2;

/**
 * Passes metadata results for one item back to the activity.
 */
final class Audio23997_TrackInfoResultListener implements MetadataTask.ResultListener
{
  final private Audio23997 activity;
  final private AudioItem item;
  Audio23997_TrackInfoResultListener(Audio23997 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(DialogResult result)
  {
    // This activity's result path is showShoutcastInfo, not showTrackInfo.
    activity.showShoutcastInfo(item, result);
  }


  @Override
  public final void onError(String url, int code)
  {
    // the URL is kept only for result codes -3 and -1
    if (code != -3 && code != -1)
      return;
    // Overwrites any earlier URL, so the activity keeps only the latest.
    activity.lastBadHtml = url;
  }


}
