/*
 * Forwards one item's metadata result to Audio23996.showTrackInfo and keeps the error string in
 * lastBad7Html for two statuses.
 */
package com.cyrevik.kissass_anbya2;

final class Audio23996_TrackInfoResultListener implements MetadataTask.ResultListener {
	final Audio23996 audio;
	final AudioItem item;
	Audio23996_TrackInfoResultListener(Audio23996 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(DialogResult result) {		this.audio.showTrackInfo(item, result);		}
	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 keep the URL on the activity; any other status is
		// dropped.
		switch (status) {
		// -3 shares -1's assignment by falling through, and each call replaces the earlier string.
		case -3:
		case -1:
			audio.lastBad7Html = url;
		}
	}
}
