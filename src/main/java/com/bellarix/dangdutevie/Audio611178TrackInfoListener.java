/*
 * Receives track metadata for one AudioItem and copies it into the activity's track-info fields,
 * using blanks for artist, album and year when no info arrives. It then removes dialog 3 and shows
 * dialog 2 with those fields.
 */
package com.bellarix.dangdutevie;

final class Audio611178TrackInfoListener implements MetadataListener {
    final Audio611178 activity;
    final AudioItem item;

    Audio611178TrackInfoListener(Audio611178 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank here, because only the item and the metadata feed
        // this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
