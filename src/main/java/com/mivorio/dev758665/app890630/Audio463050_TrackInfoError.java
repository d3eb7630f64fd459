package com.mivorio.dev758665.app890630;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
final class Audio463050_TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio463050_TrackInfoError(Audio463050 audio)
    {
        this.audio = audio;
    }

    final Audio463050 audio;
}
