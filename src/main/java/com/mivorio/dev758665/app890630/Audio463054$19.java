package com.mivorio.dev758665.app890630;

import android.widget.Toast;

final class Audio463054$19 implements Runnable {
	final /* synthetic */ Audio463054 this$0;

	Audio463054$19(Audio463054 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {		
		// Dialog 3 is dismissed and a long toast is shown. The track info fields are left as they
		// were.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
