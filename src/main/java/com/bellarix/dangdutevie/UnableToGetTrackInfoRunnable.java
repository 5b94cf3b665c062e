/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string in place of the
 * track info dialog.
 */
package com.bellarix.dangdutevie;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
  final Audio611182 activity;

  UnableToGetTrackInfoRunnable(Audio611182 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
