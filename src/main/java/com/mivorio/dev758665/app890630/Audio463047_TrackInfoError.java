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
		audio.removeDialog(3);
		// Dialog 3 is dismissed before the toast; duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
