package com.bellarix.dangdutevie;

/**
 * One track's entry in an audio cache map, keyed by the track's URL.
 */
public class CacheItem {

    /**
     * The download states set by AudioCacheService and the play states set by the screens.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The track's URL, the key the cache service takes. */
    public String cacheKey = "";
    /** Where the downloaded copy is (or goes); empty when none was assigned. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** True while the downloaded copy is kept. */
    public boolean retained;
    /** The saved playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cacheKey = cacheKey;
        item.path = path;
        item.state = state;
        item.retained = retained;
        item.progress = progress;
        return item;
    }
}
