/*
 * Shows a long toast saying track info could not be fetched, after removing dialog 3 from the
 * given activity.
 */
package com.bellarix.dangdutevie;

import android.widget.Toast;

final class Audio611178UnableToGetTrackInfoRunnable implements Runnable {
    final Audio611178 activity;

    Audio611178UnableToGetTrackInfoRunnable(Audio611178 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
