package com.bellarix.dangdutevie;

final class Audio611181TrackInfoCallback implements ShoutcastInfoTask.DownloadListener
{
    final AudioItem item;

    Audio611181TrackInfoCallback(Audio611181 mainactivity, AudioItem audioitem)
    {
        super();
        owner = mainactivity;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -1 and -3 record the string in lastBadHtml. Every other code is ignored.
        switch(i)
        {
        default:
            return;

        case -1: 
        case -3: 
            owner.lastBadHtml = s;
            break;
        }
    }

    final Audio611181 owner;
}
