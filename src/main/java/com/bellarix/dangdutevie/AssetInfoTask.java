/*
 * Reads title, artist, album and year from a bundled track off the main thread, using the offset
 * and length of its AssetFileDescriptor, and hands the resulting TrackInfo to a MetadataListener
 * through deliverTags.
 */
package com.bellarix.dangdutevie;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track through MediaMetadataRetriever. The descriptor is closed
 * when the task is done with it.
 */
final class AssetInfoTask extends BackgroundTask<AssetFileDescriptor> {
    private final MetadataListener metadataListener;

    /**
     * This path leaves metadataListener null, so deliver passes null on to deliverTags.
     */
    AssetInfoTask(Listener listener) {
        super(listener);
        this.metadataListener = null;
    }

    /**
     * The base class gets an empty Listener; the result reaches metadataListener through the
     * overridden deliver instead.
     */
    AssetInfoTask(MetadataListener metadataListener) {
        super(new Listener() {
        });
        this.metadataListener = metadataListener;
    }

    @Override
    protected Result doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        Result result = new Result();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor covers only a slice of its file, so the start offset and length
            // bound what the retriever reads.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            result.track = new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // A track with no title tag gets an empty string as data rather than null.
            result.data = result.track.title != null ? result.track.title : "";
        } catch (RuntimeException e) {
            // Any runtime failure while reading gives a failed result with code -1, and track
            // stays unset.
            result.fail(e.toString(), -1);
        } finally {
            try {
                // Both release steps run in the finally block, on success and on failure alike.
                retriever.release();
            } catch (IOException e) {
                // Nothing more is read from it.
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                // Nothing more is read from it.
            }
        }
        return result;
    }

    @Override
    void deliver(Result result) {
        deliverTags(result, metadataListener);
    }
}
