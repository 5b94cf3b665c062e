package com.bellarix.dangdutevie;

final class Audio611181TrackInfoListener implements MetadataListener
{
    final AudioItem item;

    Audio611181TrackInfoListener(Audio611181 mainactivity, AudioItem audioitem)
    {
        super();
        owner = mainactivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item.
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    final Audio611181 owner;
}
