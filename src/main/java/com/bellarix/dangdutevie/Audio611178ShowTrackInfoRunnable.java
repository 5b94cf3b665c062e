/*
 * Fills the track-info fields of an Audio611178 screen from an AudioItem alone and opens dialog 2.
 */
package com.bellarix.dangdutevie;

final class Audio611178ShowTrackInfoRunnable implements Runnable {
    final Audio611178 activity;
    final AudioItem item;

    Audio611178ShowTrackInfoRunnable(Audio611178 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; every other info field is
        // cleared first.
        activity.removeDialog(3);
        activity.stopBlinking();
        // Resets the scroll position so the new info starts at the top.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The flag is set before showDialog(2) so it is already true while the dialog is on
        // screen.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
