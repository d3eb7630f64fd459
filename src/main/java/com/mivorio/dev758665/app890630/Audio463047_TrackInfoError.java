/*
 * A Runnable for a failed lookup. It closes the progress dialog, shows a long toast and leaves the
 * info fields untouched.
 */
package com.mivorio.dev758665.app890630;

import android.widget.Toast;

final class Audio463047_TrackInfoError
	implements Runnable
{

	final Audio463047 audio;

	Audio463047_TrackInfoError(Audio463047 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio463047.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
