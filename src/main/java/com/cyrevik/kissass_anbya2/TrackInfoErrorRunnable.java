/*
 * Dismisses the owner's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio23999 owner;

	TrackInfoErrorRunnable(Audio23999 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
