/*
 * Runnable that, when run, closes dialog 3 of the Audio24004 activity it was given and shows a
 * long toast saying the track info could not be read.
 */
package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

final class Audio24004_TrackInfoErrorRunnable implements Runnable {
    final Audio24004 outer;

    Audio24004_TrackInfoErrorRunnable(Audio24004 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
