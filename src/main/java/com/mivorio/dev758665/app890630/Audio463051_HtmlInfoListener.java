/*
 * Forwards HtmlTrackInfoTask outcomes to Audio463051. Info found for the bound item goes to
 * showTrackInfo, and only page failures record a url.
 */
package com.mivorio.dev758665.app890630;

/**
 * Bound to one activity and one item, so the track info and any bad HTML are reported against that
 * pair.
 */
final class Audio463051_HtmlInfoListener implements HtmlTrackInfoTask.Listener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only a missing or bad page keeps the url in lastBadHtml. Every other code is dropped.
        if (errorCode != HtmlTrackInfoTask.ERROR_NO_PAGE && errorCode != HtmlTrackInfoTask.ERROR_BAD_PAGE)
        {
            return;
        } else
        {
            // A later bad page overwrites the url stored by an earlier one.
            audio.lastBadHtml = url;
            return;
        }
    }

    Audio463051_HtmlInfoListener(Audio463051 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio463051 audio;
    final AudioItem item;
}
