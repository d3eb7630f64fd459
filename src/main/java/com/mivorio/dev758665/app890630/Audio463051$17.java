package com.mivorio.dev758665.app890630;

final class Audio463051$17 implements InfoLoaderTask.InfoLoaderTaskCallback
{

    @Override
    public final void handle(TrackInfo details)
    {
        // Clears dialog 3 before filling the fields and showing dialog 2.
        audio.removeDialog(3);
        Audio463051.access$5300(audio);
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
        Audio463051.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio463051.access$5500(audio);
        audio.showDialog(2);
    }

    Audio463051$17(Audio463051 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    final Audio463051 audio;
    final AudioItem item;
}
