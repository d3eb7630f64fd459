/*
 * Names the one way remote tracks are played from.
 */
package com.mivorio.dev758665.app890630;

/** Where the audio screens play their remote tracks from. */
public enum PlaybackSource {
    STREAM
}
