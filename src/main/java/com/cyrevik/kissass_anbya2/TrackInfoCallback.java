package com.cyrevik.kissass_anbya2;

final class TrackInfoCallback implements MetadataTask.ResultListener
{
	final Audio23999 owner;

	final AudioItem item;

	TrackInfoCallback(Audio23999 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onResult(DialogResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int result)
	{
		// Only results -3 and -1 keep the message in lastBadHtml. -3 falls through to the same
		// assignment.
		switch (result)
		{
		case -3:
		case -1:
			owner.lastBadHtml = message;
		default:
			break;

		}
	}
}
