/*
 * For Audio23997, when run, calls killGetTrackInfo and refreshTrackInfo and fills title and
 * description from the item with the other fields blank. It then applies them and shows dialog 2
 * with showingTrackInfo set.
 */
package com.cyrevik.kissass_anbya2;

final class Audio23997_ShowTrackInfoRunnable implements Runnable
{
  Audio23997_ShowTrackInfoRunnable(Audio23997 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback with no track info: only title and description come from the item.
    activity.removeDialog(3);
    activity.killGetTrackInfo();
    // Here the refresh runs before the fields are filled.
    activity.refreshTrackInfo();

    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.applyTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  /**
   * Both references are fixed at construction, so the runnable always acts on this activity and
   * item.
   */
  final private Audio23997 activity;
  final private AudioItem item;
}
