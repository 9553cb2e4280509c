/*
 * Failure path for Audio24002's track info lookup, shown as a long toast; Toast.makeText needs a
 * Looper thread, so run this on the main thread.
 */
package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

final class Audio24002_TrackInfoErrorRunnable implements Runnable {
  final Audio24002 activity;
  
  Audio24002_TrackInfoErrorRunnable(Audio24002 audio) {
    activity = audio;
  }
  
  @Override
  public final void run() {
    // This removes dialog 3 and shows a toast; no track info fields change.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
