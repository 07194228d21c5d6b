package com.prilezo.arabic.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year of an asset track from its file descriptor, then closes
 * the descriptor. A file whose tags cannot be read gives all nulls, so the listener is always
 * called unless the task is cancelled.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadataInfo> {

    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadataInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MediaMetadataInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for unreadable data
            return new MediaMetadataInfo(null, null, null, null);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to read.
            }
            try {
                afd.close();
            } catch (IOException ignored) {
                // Nothing is left to read.
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadataInfo info) {
        listener.onTrackInfo(info.title, info.album, info.artist, info.year);
    }
}
