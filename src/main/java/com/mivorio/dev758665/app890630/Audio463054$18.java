package com.mivorio.dev758665.app890630;

final class Audio463054$18 implements Runnable{
	final /* synthetic */ Audio463054 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio463054$18(Audio463054 audio, AudioItem audioItem) {
		this$0 = audio;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
						
		// clear previous info
		this$0.trackInfoTask = null;
		// Unlike the metadata listener, this clears trackInfoItem before the fields are filled.
		// Artist, album and year always stay empty.
		this$0.trackInfoItem = null;
						
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";				
						
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
						
		this$0.trackInfoScrollY = 0;
						
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
