/*
 * Runs when the lookup fails. Unlike the other paths, it leaves infoTask, trackInfoItem and every
 * info field as they were.
 */
package com.mivorio.dev758665.app890630;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio463050_TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(Audio463050.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio463050_TrackInfoError(Audio463050 audio)
    {
        this.audio = audio;
    }

    final Audio463050 audio;
}
