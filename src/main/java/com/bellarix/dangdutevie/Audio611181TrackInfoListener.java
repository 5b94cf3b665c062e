/*
 * Takes the tags read for one item and shows them on an Audio611181 screen, closing the waiting
 * dialog and opening the info dialog.
 */
package com.bellarix.dangdutevie;

final class Audio611181TrackInfoListener implements MetadataListener
{
    final AudioItem item;

    Audio611181TrackInfoListener(Audio611181 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item.
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackTitle = item.title;
        // A null trackInfo means no tags could be read; the three tag fields are blanked so an
        // earlier track's values do not show.
        if(trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Tags carry no stream status, so the stream section stays empty and hidden.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showingTrackInfo = true;
        // Resets the scroll position so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    final Audio611181 owner;
}
