package com.mivorio.dev758665.app890630;

final class Audio463054$16 implements HtmlTrackInfoTask.Listener {
	final /* synthetic */ Audio463054 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio463054$16(Audio463054 audio, AudioItem audioItem) {
		this$0 = audio;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.showTrackInfo(val$item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 store the url in lastBadHtml. Any other code is ignored.
		if(errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = url;
			return;
		}
	}
}
