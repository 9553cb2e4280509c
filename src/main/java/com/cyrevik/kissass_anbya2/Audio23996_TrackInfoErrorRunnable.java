/*
 * On Audio23996, reports a failed track info lookup with a long toast, leaving the track fields
 * untouched.
 */
package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

final class Audio23996_TrackInfoErrorRunnable implements Runnable {
	final Audio23996 audio;
	Audio23996_TrackInfoErrorRunnable(Audio23996 audio) { this.audio = audio; }
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		// Dialog 3 closes before the error toast appears.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
