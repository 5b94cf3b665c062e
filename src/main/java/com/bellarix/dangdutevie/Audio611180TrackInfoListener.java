package com.bellarix.dangdutevie;

final class Audio611180TrackInfoListener implements MetadataListener {
    final Audio611180 activity;
    final AudioItem item;

    Audio611180TrackInfoListener(Audio611180 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes dialog 3 and opens dialog 2. A null info blanks artist, album and year rather
     * than leaving earlier values.
     */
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
        // The stream details are always cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
