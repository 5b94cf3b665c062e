package com.bellarix.dangdutevie;

final class Audio611180ShowTrackInfoRunnable implements Runnable {
    final Audio611180 activity;
    final AudioItem item;

    Audio611180ShowTrackInfoRunnable(Audio611180 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same display path with no track info: only title and description come from the item, and every
     * other field is cleared.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlinking();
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
