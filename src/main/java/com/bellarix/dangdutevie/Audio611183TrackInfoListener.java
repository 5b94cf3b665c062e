/*
 * Turns a metadata reply for one AudioItem into the activity's track-info fields, then closes
 * dialog 3, stops the blinking and opens dialog 2.
 */
package com.bellarix.dangdutevie;

final class Audio611183TrackInfoListener implements MetadataListener {
    final Audio611183 activity;
    final AudioItem item;

    Audio611183TrackInfoListener(Audio611183 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year as empty strings;
        // the title and description always come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
