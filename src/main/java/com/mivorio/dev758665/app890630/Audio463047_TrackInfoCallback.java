/*
 * Turns the result of an InfoLoaderTask for one item into the track info dialog on Audio463047.
 * The progress dialog is closed and the task reference dropped, then the fields are filled from
 * the item and the result, and the info dialog is shown.
 */
package com.mivorio.dev758665.app890630;

final class Audio463047_TrackInfoCallback
	implements InfoLoaderTask.InfoLoaderTaskCallback
{

	final Audio463047 audio;
	final AudioItem item;

	Audio463047_TrackInfoCallback(Audio463047 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void handle(TrackInfo trackInfo)
	{
		audio.removeDialog(Audio463047.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Null metadata clears artist, album and year to empty strings, so no values from an
		// earlier track remain.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// This path never has shoutcast info.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Cleared only once every field is set, just before the dialog is shown.
		audio.gettingTrackInfo = null;
		audio.showDialog(Audio463047.DIALOG_TRACK_INFO);
	}
}
