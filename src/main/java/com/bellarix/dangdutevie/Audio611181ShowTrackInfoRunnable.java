/*
 * Runnable that fills the owner's track-info fields from one audio item: it closes dialog 3, stops
 * the title blink, then opens dialog 2 with the item's title and description.
 */
package com.bellarix.dangdutevie;

final class Audio611181ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;

    Audio611181ShowTrackInfoRunnable(Audio611181 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackInfoScrollY = 0;
        owner.trackTitle = item.title;
        // Artist, album, year and shoutcast are cleared because the item gives none, so nothing
        // from an earlier track stays shown.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio611181 owner;
}
