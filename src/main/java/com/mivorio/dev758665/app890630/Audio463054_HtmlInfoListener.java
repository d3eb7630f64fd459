/*
 * Reports an HtmlTrackInfoTask's outcome for one item to Audio463054. Found info is handed to
 * showTrackInfo with that item, and the url of a failed page is kept.
 */
package com.mivorio.dev758665.app890630;

final class Audio463054_HtmlInfoListener implements HtmlTrackInfoTask.Listener {
	final Audio463054 audio;
	final AudioItem item;

	Audio463054_HtmlInfoListener(Audio463054 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only a bad or missing page stores the url in lastBadHtml. Any other code is ignored.
		if(errorCode == HtmlTrackInfoTask.ERROR_BAD_PAGE || errorCode == HtmlTrackInfoTask.ERROR_NO_PAGE) {
			audio.lastBadHtml = url;
			return;
		}
	}
}
