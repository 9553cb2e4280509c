/*
 * Failure path for the Audio23995 track info lookup: it shows a long toast, and no track field
 * changes.
 */
package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

final class Audio23995_TrackInfoErrorRunnable implements Runnable {
	final Audio23995 audio;
	Audio23995_TrackInfoErrorRunnable(Audio23995 audio) { this.audio = audio; }
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		// Dialog 3 closes before the error toast appears.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
