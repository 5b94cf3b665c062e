/*
 * Runnable that closes the owner's dialog 3 and shows a long toast, with the owner as its context,
 * saying track info could not be fetched.
 */
package com.bellarix.dangdutevie;

import android.widget.Toast;

final class Audio611181UnableToGetTrackInfoRunnable implements Runnable
{

    Audio611181UnableToGetTrackInfoRunnable(Audio611181 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio611181 owner;
}
