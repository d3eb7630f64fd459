/*
 * Shows on Audio463050 the details an InfoLoaderTask found for one item. Artist, album and year
 * come from the details, title and description from the item, and the info dialog opens at the
 * top.
 */
package com.mivorio.dev758665.app890630;

final class Audio463050_TrackInfoCallback implements InfoLoaderTask.InfoLoaderTaskCallback
{

    @Override
    public final void handle(TrackInfo details)
    {
        // Clears dialog 3 before filling the fields and showing dialog 2.
        audio.removeDialog(Audio463050.DIALOG_GETTING_TRACK_INFO);
        // The finished task is dropped first, so the activity no longer holds it while the dialog
        // is built.
        audio.infoTask = null;
        audio.trackTitle = item.title;
        // With null details, artist, album and year are blanked, so no value from an earlier track
        // is left.
        if (details != null)
        {
            audio.trackArtist = details.artist;
            audio.trackAlbum = details.album;
            audio.trackYear = details.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // Shoutcast is always cleared. Title and description always come from the item.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared last, after every field is set and just before the dialog is shown.
        audio.trackInfoItem = null;
        audio.showDialog(Audio463050.DIALOG_TRACK_INFO);
    }

    Audio463050_TrackInfoCallback(Audio463050 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio463050 audio;
    final AudioItem item;
}
