/*
 * Receives track metadata for one item and shows it in dialog 2, following the same steps as
 * ShowTrackInfoRunnable but filling artist, album and year from the TrackInfo.
 */
package com.bellarix.dangdutevie;

final class TrackInfoListener implements MetadataListener
{
  final Audio611182 activity;
  final AudioItem   item;

  TrackInfoListener(Audio611182 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audio611182.stopBlinking(activity);
    Audio611182.prepareTrackInfoDialog(activity);
    activity.trackInfoTitle = item.title;
    // A null TrackInfo still opens the dialog, with the item's title and description and blank
    // metadata fields.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio611182.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

}
