/*
 * Receives the outcome of a stream status lookup for one item of an Audio611181 screen, handing
 * the status to showTrackInfo and noting the url for two failure codes.
 */
package com.bellarix.dangdutevie;

final class Audio611181TrackInfoCallback implements ShoutcastInfoTask.DownloadListener
{
    final AudioItem item;

    Audio611181TrackInfoCallback(Audio611181 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Only codes -1 and -3 record the string in lastBadHtml. Every other code is ignored.
        switch(code)
        {
        default:
            return;

        // Both codes fall through to the same assignment, so each kept url replaces the previous
        // one.
        case ShoutcastInfoTask.ERROR_UNREACHABLE: 
        case ShoutcastInfoTask.ERROR_NO_STATUS: 
            owner.lastBadHtml = url;
            break;
        }
    }

    /**
     * Declared last but set in the constructor before any callback can use it.
     */
    final Audio611181 owner;
}
