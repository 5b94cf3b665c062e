/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; no other activity
 * state changes.
 */
package com.bellarix.dangdutevie;

import android.widget.Toast;

final class Audio611183UnableToGetTrackInfoRunnable implements Runnable {
    final Audio611183 activity;

    Audio611183UnableToGetTrackInfoRunnable(Audio611183 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
