package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio24001 audio;

	TrackInfoErrorRunnable(Audio24001 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast reports the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
