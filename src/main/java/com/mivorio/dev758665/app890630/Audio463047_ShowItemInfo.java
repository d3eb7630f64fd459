package com.mivorio.dev758665.app890630;

final class Audio463047$18
	implements Runnable
{

	final Audio463047 this$0;
	final AudioItem val$item;

	Audio463047$18(Audio463047 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		// Same result as the metadata callback with null metadata, except gettingTrackInfo is
		// cleared before the fields are set rather than last.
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
