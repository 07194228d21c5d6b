package com.prilezo.arabic.audio;

/**
 * Looks up a live stream's status with TrackInfoFetchTask on a worker thread and hands it to the
 * listener on the main thread: StreamStatus.none() when the status page cannot be fetched or read.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamStatus> {

    /** Receives the stream's status on the main thread. */
    public interface Listener {
        void onStatusReady(StreamStatus status);
    }

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... uris) {
        final StreamStatus[] result = { StreamStatus.none() };
        new TrackInfoFetchTask(new TrackInfoFetchTask.Listener() {
            @Override
            public void onStatus(StreamStatus streamStatus) {
                result[0] = streamStatus;
            }

            @Override
            public void onError(String html, int errorCode) {
                // The status stays StreamStatus.none().
            }
        }).fetch(uris[0]);
        return result[0];
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        listener.onStatusReady(status);
    }
}
