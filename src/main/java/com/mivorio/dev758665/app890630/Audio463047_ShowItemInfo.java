/*
 * A Runnable that shows the track info dialog for an item from its title and description only. It
 * first closes the progress dialog and drops the pending task and item on the activity.
 */
package com.mivorio.dev758665.app890630;

final class Audio463047_ShowItemInfo
	implements Runnable
{

	final Audio463047 audio;
	final AudioItem item;

	Audio463047_ShowItemInfo(Audio463047 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio463047.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		// Same result as the metadata callback with null metadata, except gettingTrackInfo is
		// cleared before the fields are set rather than last.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The new info opens at the top rather than at the previous scroll position.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio463047.DIALOG_TRACK_INFO);
	}
}
