/*
 * Reads the playback source from the default shared preferences under "playback_source",
 * defaulting to STREAM when the key is absent.
 */
package com.mivorio.dev758665.app890630;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences, kept in the app's default preferences. */
public final class PodcastPreferences {

    static final String KEY_PLAYBACK_SOURCE = "playback_source";

    private PodcastPreferences() {
    }

    /** The stored playback source; STREAM when none is stored. */
    public static PlaybackSource getPlaybackSource(Context context) {
        // The stored string must be a PlaybackSource constant name, because valueOf throws
        // IllegalArgumentException for any other text.
        return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_SOURCE, PlaybackSource.STREAM.name()));
    }
}
