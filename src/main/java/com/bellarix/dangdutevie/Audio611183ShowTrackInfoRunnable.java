/*
 * Fills the activity's track-info fields from an AudioItem alone, with artist, album, year and
 * Shoutcast text left empty, then shows dialog 2 in place of dialog 3.
 */
package com.bellarix.dangdutevie;

final class Audio611183ShowTrackInfoRunnable implements Runnable {
    final Audio611183 activity;
    final AudioItem item;

    Audio611183ShowTrackInfoRunnable(Audio611183 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlinking();
        // Resets the scroll to the top so the new item's info is shown from its start.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
