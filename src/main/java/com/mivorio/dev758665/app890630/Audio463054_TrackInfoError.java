/*
 * A Runnable bound to one Audio463054 and run when the track info lookup fails. Unlike the other
 * paths, it needs no item.
 */
package com.mivorio.dev758665.app890630;

import android.widget.Toast;

final class Audio463054_TrackInfoError implements Runnable {
	final Audio463054 audio;

	Audio463054_TrackInfoError(Audio463054 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {		
		// The progress dialog is dismissed and a long toast is shown. The track info fields are
		// left as they were.
		audio.removeDialog(Audio463054.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
