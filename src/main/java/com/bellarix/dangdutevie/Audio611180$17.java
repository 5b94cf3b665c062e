package com.bellarix.dangdutevie;

final class Audio611180$17 implements TrackInfoListener {
    final Audio611180 activity;
    final AudioItem item;

    Audio611180$17(Audio611180 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes dialog 3 and opens dialog 2. A null info blanks artist, album and description rather
     * than leaving earlier values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio611180.access$5300(activity);
        activity.infoTitle = item.title;
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoDescription = info.description;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoDescription = "";
        }
        // Notes are always cleared.
        activity.infoNotes = "";
        activity.infoLocation = item.location;
        Audio611180.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio611180.access$5500(activity);
        activity.showDialog(2);
    }
}
