/*
 * Must run on a thread with a Looper, usually the main thread, because Toast.makeText requires
 * one; no track field changes.
 */
package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast instead of the track info dialog.
 */
final class Audio24000_TrackInfoErrorRunnable implements Runnable {
    final Audio24000 audio;

    Audio24000_TrackInfoErrorRunnable(Audio24000 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
