/*
 * Closes dialog 3 on the given activity, then shows a long toast with the unable_to_get_track_info
 * string resource.
 */
package com.bellarix.dangdutevie;

import android.widget.Toast;

final class Audio611180UnableToGetTrackInfoRunnable implements Runnable {
    final Audio611180 activity;

    Audio611180UnableToGetTrackInfoRunnable(Audio611180 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
