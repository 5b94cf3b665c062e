package com.bellarix.dangdutevie;

import android.widget.Toast;

final class Audio611183UnableToGetTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio611183 this$0;

    Audio611183UnableToGetTrackInfoRunnable(Audio611183 audio611183) {
        this.this$0 = audio611183;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dismisses dialog 3, then shows a long toast in its place.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
