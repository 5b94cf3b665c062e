package com.bellarix.dangdutevie;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. A task reads one track's details off the main thread and reports
 * them to its Listener on the main thread. A task cancelled with cancel(true) reports nothing.
 */
abstract class BackgroundTask<Params> extends AsyncTask<Params, Integer, BackgroundTask.Result> {

    /**
     * Receives a task's outcome. Every method does nothing unless overridden, so each screen
     * overrides only the calls it uses.
     */
    interface Listener {
        /** On success: the text read, a status page for a lookup or the title tag of a file. */
        default void onReceivedData(String data) {
        }

        /** On success: the stream details, as receiveShoutcastInfo gets them. */
        default void onSuccess(Object result) {
        }

        /** On failure: a string resource saying so. */
        default void onError(int msgResId) {
        }

        /**
         * Always: the stream details of a lookup, or ShoutcastInfo.empty() for a file and for a
         * failure.
         */
        default void receiveShoutcastInfo(ShoutcastInfo info) {
        }

        /** Always, from the metadata tasks only: the file's tags, all null when unreadable. */
        default void onTrackInfo(String title, String artist, String album, String year) {
        }

        /** Always, last: null on success, else what went wrong. */
        default void onFinished(String error) {
        }

        /**
         * While a page is read: the percentage read, and whether the server sent the request on
         * to another address.
         */
        default void onUpdateProgress(int progress, boolean didReconnect) {
        }
    }

    /** What one run found, or why it failed. */
    static final class Result {
        String data;
        ShoutcastInfo info = ShoutcastInfo.empty();
        /** Set by the metadata tasks on success. */
        TrackInfo track;
        /** Null on success. */
        String error;
        int code;

        Result fail(String error, int code) {
            this.error = error;
            this.code = code;
            return this;
        }
    }

    final Listener listener;

    BackgroundTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (result.error == null) {
            listener.onReceivedData(result.data);
            listener.onSuccess(result.info);
        } else {
            listener.onError(R.string.unable_to_get_track_info);
        }
        listener.receiveShoutcastInfo(result.info);
        deliver(result);
        listener.onFinished(result.error);
    }

    /** Hands the result to the listeners of a task's own kind. */
    void deliver(Result result) {
    }

    /**
     * For the metadata tasks: hands the tags, or none after a failure, to the listener and to the
     * optional MetadataListener.
     */
    void deliverTags(Result result, MetadataListener metadataListener) {
        TrackInfo track = result.error == null ? result.track : null;
        if (track != null) {
            listener.onTrackInfo(track.title, track.artist, track.album, track.year);
        } else {
            listener.onTrackInfo(null, null, null, null);
        }
        if (metadataListener != null) {
            metadataListener.onTrackInfo(track);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onUpdateProgress(values[0], values[1] != 0);
    }
}
