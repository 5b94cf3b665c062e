package com.bellarix.dangdutevie;

/**
 * What the screens ask of the audio cache through its binder: the cache file in use, downloads,
 * deletions and each track's cache entry, keyed by the track's URL.
 */
public interface AudioCacheManager {

    /**
     * Told of every change of an entry's status.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setCurrentFile(String file);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);

    void setRetained(String key, boolean retained);
}
