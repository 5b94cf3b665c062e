/*
 * Receives the outcome of a stream status lookup for one item and passes it on to an Audio611178
 * screen.
 */
package com.bellarix.dangdutevie;

final class Audio611178TrackInfoCallback implements ShoutcastInfoTask.DownloadListener {
    final Audio611178 activity;
    final AudioItem item;

    Audio611178TrackInfoCallback(Audio611178 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // The item is passed along so the screen knows which track the status belongs to.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only codes -1 and -3 record the url; other codes leave lastBadUrl unchanged.
        if (code == ShoutcastInfoTask.ERROR_NO_STATUS || code == ShoutcastInfoTask.ERROR_UNREACHABLE) {
            // Each recorded url replaces the one before.
            activity.lastBadUrl = url;
        }
    }
}
