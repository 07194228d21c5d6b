package com.prilezo.arabic.audio;

/**
 * The cache entry of one track: the name of its file in the cache directory, whether that file is
 * saved (fully downloaded), its download or playback status, the download progress and the saved
 * playback position.
 */
public class CacheItem {

    /**
     * Download and playback status of a cached track. The names are broadcast and persisted.
     */
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        PAUSED,
        STOPPED,
        STREAMING
    }

    public String filename = "";
    public boolean saved;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public int playbackPosition;

    /**
     * A fresh entry with no file and status NONE, for URIs that no cache tracks.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
