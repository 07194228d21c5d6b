package com.prilezo.arabic.audio;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, album, artist and year of a track from its URI: an http(s) URL is read over
 * the network, anything else as a file path (a file:// URI gives its path). A track whose tags
 * cannot be read gives all nulls, so the listener is always called unless the task is cancelled.
 */
public class RemoteInfoTask extends TrackInfoTask<String, MediaMetadataInfo> {

    private final TrackInfoTask.Listener listener;

    public RemoteInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadataInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(Uri.parse(uri).getPath());
            }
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
        }
    }

    @Override
    protected void onPostExecute(MediaMetadataInfo info) {
        listener.onTrackInfo(info.title, info.album, info.artist, info.year);
    }
}
