/*
 * Receives the outcome of a ShoutcastInfoTask download for one item. A result is handed with the
 * item to the activity's showTrackInfo, and a failure at most records the url in lastBadHtml.
 */
package com.bellarix.dangdutevie;

final class TrackInfoCallback implements ShoutcastInfoTask.DownloadListener
{
  final Audio611182   activity;
  final AudioItem     item;

  TrackInfoCallback(Audio611182 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    activity.showTrackInfo(item, shoutcastInfo);
  }

  @Override
  public final void onFailure(String url, int responseCode)
  {
    switch (responseCode)
    {
    // Only these two response codes keep the url. Every other failure is ignored.
    case ShoutcastInfoTask.ERROR_NO_STATUS:
    case ShoutcastInfoTask.ERROR_UNREACHABLE:
      activity.lastBadHtml = url;
      break;
    }
  }

}
