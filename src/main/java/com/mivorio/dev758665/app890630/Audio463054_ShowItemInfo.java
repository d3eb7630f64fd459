/*
 * A Runnable that closes the progress dialog on Audio463054 and drops the pending task. It then
 * opens the track info dialog with the item's title and description and every other field blank.
 */
package com.mivorio.dev758665.app890630;

final class Audio463054_ShowItemInfo implements Runnable{
	final Audio463054 audio;
	final AudioItem item;

	Audio463054_ShowItemInfo(Audio463054 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio463054.DIALOG_GETTING_TRACK_INFO);
						
		// clear previous info
		audio.trackInfoTask = null;
		// Unlike the metadata listener, this clears trackInfoItem before the fields are filled.
		// Artist, album and year always stay empty.
		audio.trackInfoItem = null;
						
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";				
						
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
						
		// Resets the scroll so the dialog opens at the top for this item.
		audio.trackInfoScrollY = 0;
						
		audio.showingTrackInfo = true;
		audio.showDialog(Audio463054.DIALOG_TRACK_INFO);
	}
}
