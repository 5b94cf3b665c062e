package com.bellarix.dangdutevie;

/**
 * Fallback that shows only the item's title and description.
 */
final class Audio611183ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio611183 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio611183ShowTrackInfoRunnable(Audio611183 audio611183, AudioItem audioItem) {
        this.this$0 = audio611183;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        // Here the panel is reset before the fields are filled, whereas the metadata listener
        // resets it after applying texts.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
