package com.bellarix.dangdutevie;

final class Audio611180TrackInfoCallback implements ShoutcastInfoTask.DownloadListener {
    final Audio611180 activity;
    final AudioItem item;

    Audio611180TrackInfoCallback(Audio611180 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Passes the result on to the activity together with the item the lookup was started for.
     */
    @Override
    public final void onResult(ShoutcastInfo result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String url, int code) {
        // only the urls for codes -3 and -1 are kept
        if (code != ShoutcastInfoTask.ERROR_NO_STATUS && code != ShoutcastInfoTask.ERROR_UNREACHABLE) {
            return;
        }
        // Keeps only the latest kept url; each one replaces the one before.
        activity.lastBadHtml = url;
    }
}
