package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure to the user.
 */
final class TrackInfoErrorRunnable 
	implements Runnable 
{
	final Audio24003 activity;
	
	TrackInfoErrorRunnable(Audio24003 activity) {
		this.activity = activity;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
	
}
