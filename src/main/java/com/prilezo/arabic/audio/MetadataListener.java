package com.prilezo.arabic.audio;

/**
 * Receives the tags read from a track's file; metadata is null when none could be read.
 */
public interface MetadataListener {
    void onMetadata(MediaMetadataInfo metadata);
}
