package com.bellarix.dangdutevie;

/**
 * Shows the downloaded stream info for the captured item; failures produce no message here.
 */
final class Audio611183TrackInfoCallback implements ShoutcastInfoTask.DownloadListener {
    final /* synthetic */ Audio611183 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio611183TrackInfoCallback(Audio611183 audio611183, AudioItem audioItem) {
        this.this$0 = audio611183;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.this$0.showStreamTrackInfo(this.val$a, shoutcastInfo);
    }

    @Override
    public final void onFailure(String str, int i) {
        // Only these two codes keep the failure text in lastBadHtml; other codes are dropped.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
