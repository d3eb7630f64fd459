/*
 * Runs when the lookup fails. It leaves currentTask, pendingItem and the info fields of
 * Audio463051 as they were.
 */
package com.mivorio.dev758665.app890630;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio463051_TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio463051_TrackInfoError(Audio463051 audio)
    {
        this.audio = audio;
    }

    final Audio463051 audio;
}
