/*
 * Shows the track info dialog 2 for an item using only the item's own title and description, after
 * removing dialog 3 and stopping the blinking.
 */
package com.bellarix.dangdutevie;

final class ShowTrackInfoRunnable implements Runnable
{
  final Audio611182 activity;
  final AudioItem   item;

  ShowTrackInfoRunnable(Audio611182 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio611182.stopBlinking(activity);
    Audio611182.prepareTrackInfoDialog(activity);
    // Empty strings, not null, are written for the fields this runnable has no source for.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio611182.updateTrackInfoViews(activity);
    // Display track info dialog.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

}
