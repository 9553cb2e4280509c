/*
 * Passes a metadata result for one AudioItem to Audio24001.showTrackInfo. On error codes -3 and -1
 * it records the failing url in lastBadHtml and ignores any other code.
 */
package com.cyrevik.kissass_anbya2;

final class TrackInfoResultListener implements MetadataTask.ResultListener {

	final AudioItem item;
	final Audio24001 audio;

	TrackInfoResultListener(Audio24001 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DialogResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int error) {
		switch (error) {
			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
		}
	}
}
