/*
 * Reports a failed track info lookup on Audio23998: run() shows a long toast, and no track field
 * is touched.
 */
package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

final class Audio23998_TrackInfoErrorRunnable implements Runnable
{
	final Audio23998 activity;
	Audio23998_TrackInfoErrorRunnable(Audio23998 activity)
	{
		this.activity = activity;
	}
	@Override
	final public void run()
	{
		// Dialog 3 is removed before the long toast appears.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
