/*
 * A Runnable that closes the progress dialog and drops the pending task and item on Audio463050.
 * It then fills the info fields from the item alone and opens the info dialog with its scroll
 * reset.
 */
package com.mivorio.dev758665.app890630;

/**
 * Fallback path: only the item's title and description are shown, and every other field is blanked
 * before dialog 2 opens.
 */
final class Audio463050_ShowItemInfo
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(Audio463050.DIALOG_GETTING_TRACK_INFO);
        audio.infoTask = null;
        // Cleared before the fields are set, whereas the metadata callback clears it last.
        audio.trackInfoItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio463050.DIALOG_TRACK_INFO);
    }

    Audio463050_ShowItemInfo(Audio463050 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio463050 audio;
    final AudioItem item;
}
