package com.mivorio.dev758665.app890630;

final class Audio463047$16 implements HtmlTrackInfoTask.Listener {

	final Audio463047 this$0;
	final AudioItem val$item;

	Audio463047$16(Audio463047 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.val$item = audioitem;
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the HTML in lastBadHtml; other codes are dropped.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.showTrackInfo(val$item, trackinfo);
	}
}
