/*
 * Passes MetadataTask results for one AudioItem to Audio24003.showTrackInfoLater. On error it
 * keeps the returned HTML in lastBadHtml only for codes -1 and -3, and ignores other codes.
 */
package com.cyrevik.kissass_anbya2;

final class MetadataResultListener 
	implements MetadataTask.ResultListener
{
	final Audio24003 activity;
	final AudioItem item;
	
	MetadataResultListener(Audio24003 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DialogResult r) {
		activity.showTrackInfoLater(item, r);
	}

	@Override
	public final void onError(String html, int lastError) {
		if (lastError == -3 || lastError == -1) {
			activity.lastBadHtml = html;
		}
	}
	
}
