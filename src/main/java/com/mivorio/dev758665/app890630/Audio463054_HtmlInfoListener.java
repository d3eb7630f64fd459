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
		// Only error codes -3 and -1 store the url in lastBadHtml. Any other code is ignored.
		if(errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = url;
			return;
		}
	}
}
