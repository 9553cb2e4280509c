/*
 * Failure path for Audio23997's track info lookup: run() shows a long toast, and no track field
 * changes.
 */
package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

final class Audio23997_TrackInfoErrorRunnable implements Runnable
{
  final private Audio23997 activity;

  Audio23997_TrackInfoErrorRunnable(Audio23997 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes the progress dialog before showing the long toast.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
