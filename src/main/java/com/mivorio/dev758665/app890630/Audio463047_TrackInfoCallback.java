package com.mivorio.dev758665.app890630;

final class Audio463047$17
	implements InfoLoaderTask.InfoLoaderTaskCallback
{

	final Audio463047 this$0;
	final AudioItem val$item;

	Audio463047$17(Audio463047 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void handle(TrackInfo trackmetadata)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		// Null metadata clears artist, album and year to empty strings, so no values from an
		// earlier track remain.
		if (trackmetadata != null)
		{
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// This path never has shoutcast info.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.gettingTrackInfo = null;
		this$0.showDialog(2);
	}
}
