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
		Audio463047.access$5300(this$0);
		Audio463047.access$5500(this$0);
		// Same result as the metadata callback with null metadata, except access$5500 runs before
		// the fields are set rather than last.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio463047.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
