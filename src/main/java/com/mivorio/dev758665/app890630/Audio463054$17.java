package com.mivorio.dev758665.app890630;

final class Audio463054$17 implements InfoLoaderTask.InfoLoaderTaskCallback {
	final /* synthetic */ Audio463054 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio463054$17(Audio463054 audio, AudioItem audioItem) {
		this$0 = audio;
		val$item = audioItem;
	}

	@Override
	public final void handle(TrackInfo myResult) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
						
		// clear previous info
		this$0.trackInfoTask = null;

		this$0.trackInfoTitle = val$item.title;
		// A null result leaves artist, album and year as empty strings, never null.
		if (myResult != null){
			this$0.trackInfoArtist = myResult.artist;
			this$0.trackInfoAlbum = myResult.album;
			this$0.trackInfoYear = myResult.year;
		}else{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
						
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		// All track info fields are set before the scroll reset and before dialog 2 is shown.
		this$0.trackInfoScrollY = 0;
						
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);

	}
}
