package com.bellarix.dangdutevie;

/**
 * Receives the tags a metadata task (AssetInfoTask, HttpMetadataTask) read, on the main thread.
 */
interface MetadataListener {
    /** @param trackInfo the file's tags, or null when they could not be read */
    void onTrackInfo(TrackInfo trackInfo);
}
