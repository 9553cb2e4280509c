/*
 * Error path for the track info lookup: when run, it shows a long toast, and every track field
 * keeps its value.
 */
package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

final class Audio23994_TrackInfoErrorRunnable implements Runnable {
    final Audio23994 audio23994;

    Audio23994_TrackInfoErrorRunnable(final Audio23994 audio23994) {
        this.audio23994 = audio23994;
    }

    @Override
    public final void run() {
        // Dialog 3 is always removed, even though only a toast follows.
        this.audio23994.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this must run on the main thread.
        Toast.makeText(this.audio23994, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
