package com.mivorio.dev758665.app890630;

import android.widget.Toast;

final class Audio463047$19
	implements Runnable
{

	final Audio463047 this$0;

	Audio463047$19(Audio463047 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is dismissed before the toast; duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
