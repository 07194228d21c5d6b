package com.prilezo.arabic.audio;

import android.os.AsyncTask;

/**
 * Common base of the background lookups of a track's info (asset tags, remote tags, stream
 * status). Audio66753 keeps the running one so that it can cancel it; a cancelled task reports
 * nothing.
 *
 * @param <Params> what the lookup reads: an asset's file descriptor or a URI
 * @param <Result> what it hands to its listener on the main thread
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags read from a track's file, on the main thread. Any of them may be null
     * when the file does not have it or could not be read.
     */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }
}
