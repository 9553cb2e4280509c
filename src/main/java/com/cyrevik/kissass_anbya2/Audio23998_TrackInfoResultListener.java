/*
 * Forwards one item's metadata result to Audio23998.showTrackInfo and, for two status codes, keeps
 * the given URL in lastUrl.
 */
package com.cyrevik.kissass_anbya2;

final class Audio23998_TrackInfoResultListener implements MetadataTask.ResultListener
{
	final Audio23998 activity;
	final AudioItem item;
	Audio23998_TrackInfoResultListener(Audio23998 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	final public void onError(String newURL, int status)
	{
		// Only statuses -3 and -1 update lastUrl. Any other status leaves it unchanged.
		if(status == -3)
		{
			// -3 and -1 take separate branches but do the same thing; each call replaces the
			// stored URL.
			activity.lastUrl = newURL;
		}
		else if(status == -1)
		{
			activity.lastUrl = newURL;
		}
	}

	@Override
	final public void onResult(DialogResult trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}

}
