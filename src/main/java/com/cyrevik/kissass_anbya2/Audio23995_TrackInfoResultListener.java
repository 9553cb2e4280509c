/*
 * Routes one item's metadata result to Audio23995.showTrackInfo and keeps the page HTML in
 * lastHtml for two status codes.
 */
package com.cyrevik.kissass_anbya2;

final class Audio23995_TrackInfoResultListener implements MetadataTask.ResultListener {
	final Audio23995 audio;
	final AudioItem item;
	Audio23995_TrackInfoResultListener(Audio23995 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(DialogResult result) {		this.audio.showTrackInfo(item, result);		}
	@Override
	public final void onStatus(String html, int status) {
		// Only statuses -3 and -1 store the page HTML on the activity; any other status is
		// ignored.
		switch (status) {
		// -3 falls through into -1's assignment, and each such call replaces the earlier HTML.
		case -3:
		case -1:
			audio.lastHtml = html;
		}
	}
}
