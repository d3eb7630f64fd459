/*
 * Turns the details an InfoLoaderTask found for one item into Audio463054's track info dialog. The
 * task reference is dropped, and title and description come from the item. Artist, album and year
 * come from the details, and then the dialog is shown.
 */
package com.mivorio.dev758665.app890630;

final class Audio463054_TrackInfoCallback implements InfoLoaderTask.InfoLoaderTaskCallback {
	final Audio463054 audio;
	final AudioItem item;

	Audio463054_TrackInfoCallback(Audio463054 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void handle(TrackInfo info) {
		// The progress dialog is removed before the info dialog is shown.
		audio.removeDialog(Audio463054.DIALOG_GETTING_TRACK_INFO);
						
		// clear previous info
		audio.trackInfoTask = null;

		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, never null.
		if (info != null){
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}else{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
						
		// The shoutcast field is always blanked on this path, so no earlier value remains.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// All track info fields are set before the scroll reset and before the info dialog is shown.
		audio.trackInfoScrollY = 0;
						
		audio.showingTrackInfo = true;
		// Cleared last, once every field is set.
		audio.trackInfoItem = null;
		audio.showDialog(Audio463054.DIALOG_TRACK_INFO);

	}
}
