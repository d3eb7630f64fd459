/*
 * Receives the outcome of an HtmlTrackInfoTask for one Audio463047 and one item. Found info goes
 * to the activity's showTrackInfo for that item, and page failures record the url.
 */
package com.mivorio.dev758665.app890630;

final class Audio463047_HtmlInfoListener implements HtmlTrackInfoTask.Listener {

	final Audio463047 audio;
	final AudioItem item;

	Audio463047_HtmlInfoListener(Audio463047 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only a bad or missing page keeps the url in lastBadHtml; other codes are dropped.
		if (errorCode == HtmlTrackInfoTask.ERROR_BAD_PAGE || errorCode == HtmlTrackInfoTask.ERROR_NO_PAGE)
			audio.lastBadHtml = url;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
}
