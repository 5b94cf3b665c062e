package com.bellarix.dangdutevie;

final class Audio611180$18 implements Runnable {
    final Audio611180 activity;
    final AudioItem item;

    Audio611180$18(Audio611180 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same display path with no track info: only title and location come from the item, and every
     * other field is cleared.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio611180.access$5300(activity);
        Audio611180.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoDescription = "";
        activity.infoNotes = "";
        activity.infoLocation = item.location;
        Audio611180.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
