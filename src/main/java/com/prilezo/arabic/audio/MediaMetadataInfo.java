package com.prilezo.arabic.audio;

import android.media.MediaMetadataRetriever;

/**
 * The title, artist, album and year tags read from a media file. A field is null when the file
 * does not carry that tag.
 */
public class MediaMetadataInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    MediaMetadataInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    static MediaMetadataInfo read(MediaMetadataRetriever retriever) {
        return new MediaMetadataInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
