/*
 * Shows on Audio463051 the details an InfoLoaderTask found for one item. Dialog 3 is removed and
 * currentTask dropped, then the fields are filled from the item and the details, and dialog 2
 * opens with its scroll at the top.
 */
package com.mivorio.dev758665.app890630;

final class Audio463051_TrackInfoCallback implements InfoLoaderTask.InfoLoaderTaskCallback
{

    @Override
    public final void handle(TrackInfo details)
    {
        // Clears dialog 3 before filling the fields and showing dialog 2.
        audio.removeDialog(3);
        // The finished task is dropped before any field is set.
        audio.currentTask = null;
        audio.trackInfoTitle = item.title;
        // With null details, artist, album and year are blanked, so no value from an earlier track
        // is left.
        if (details != null)
        {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is always cleared. Title and description always come from the item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared only after every field is set, just before dialog 2 is shown.
        audio.pendingItem = null;
        audio.showDialog(2);
    }

    Audio463051_TrackInfoCallback(Audio463051 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio463051 audio;
    final AudioItem item;
}
