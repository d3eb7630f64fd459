/*
 * A Runnable that shows Audio463051's dialog 2 for an item from its title and description only. It
 * first removes dialog 3 and drops currentTask and pendingItem.
 */
package com.mivorio.dev758665.app890630;

/**
 * Fallback path: only the item's title and description are shown, and every other field is blanked
 * before dialog 2 opens.
 */
final class Audio463051_ShowItemInfo
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.currentTask = null;
        // Cleared here before the fields are set, while the metadata callback clears it last.
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio463051_ShowItemInfo(Audio463051 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio463051 audio;
    final AudioItem item;
}
