package com.bellarix.dangdutevie;

/**
 * Fills the track info fields from the item and its metadata, then switches dialog 3 for dialog 2.
 */
final class Audio611183TrackInfoListener implements MetadataListener {
    final /* synthetic */ Audio611183 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio611183TrackInfoListener(Audio611183 audio611183, AudioItem audioItem) {
        this.this$0 = audio611183;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.trackInfoTitle = this.val$a.title;
        // With no metadata, artist, album and year become empty strings so no earlier values show
        // through.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path has no stream info, so the field is always blanked.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        // Texts are applied before the flag is set and before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
