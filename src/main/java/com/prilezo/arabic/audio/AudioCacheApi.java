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
        void setItemStatus(String filename, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String path);

    boolean isTracked(String path);

    boolean isCached(String path);

    String getFilePath(String path);

    void setDownloaded(String filename, boolean downloaded);

    void setItemProgress(String filename, int percent);

    void setItemStatus(String filename, CacheItem.CacheStatus status);
}
