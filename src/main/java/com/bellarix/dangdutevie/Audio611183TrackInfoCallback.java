/*
 * Passes the outcome of a Shoutcast info lookup for one AudioItem back to the activity; failures
 * are only recorded, and nothing is shown for them.
 */
package com.bellarix.dangdutevie;

final class Audio611183TrackInfoCallback implements ShoutcastInfoTask.DownloadListener {
    final Audio611183 activity;
    final AudioItem item;

    Audio611183TrackInfoCallback(Audio611183 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // The item is held from construction because the callback receives only the stream info.
        activity.showStreamTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only these two codes keep the looked-up URL in lastBadHtml; other codes are dropped.
        if (code == ShoutcastInfoTask.ERROR_NO_STATUS || code == ShoutcastInfoTask.ERROR_UNREACHABLE) {
            activity.lastBadHtml = url;
        }
    }
}
