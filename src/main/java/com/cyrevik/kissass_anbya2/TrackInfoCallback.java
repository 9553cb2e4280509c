package com.cyrevik.kissass_anbya2;

final class TrackInfoCallback implements MetadataTask.ResultListener
{
	final Audio23999 owner;

	final AudioItem item;

	TrackInfoCallback(Audio23999 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DialogResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the url in lastBadHtml. -3 falls through to the same
		// assignment.
		switch (code)
		{
		case -3:
		case -1:
			owner.lastBadHtml = url;
		default:
			break;

		}
	}
}
