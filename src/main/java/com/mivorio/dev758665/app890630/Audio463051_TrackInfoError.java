package com.mivorio.dev758665.app890630;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
final class Audio463051_TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio463051_TrackInfoError(Audio463051 audio)
    {
        this.audio = audio;
    }

    final Audio463051 audio;
}
