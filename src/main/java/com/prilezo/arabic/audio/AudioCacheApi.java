package com.prilezo.arabic.audio;

/**
 * What AudioCacheService offers its clients about the current cache: the entry, file path and
 * state of a track, and updates of its status, progress and downloaded flag. Tracks are keyed by
 * their URI.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache entry.
     */
    interface ItemStatusListener {
        void setItemStatus(String uri, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String uri);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    void setDownloaded(String uri, boolean downloaded);

    void setItemProgress(String uri, int percent);

    void setItemStatus(String uri, CacheItem.CacheStatus status);
}
