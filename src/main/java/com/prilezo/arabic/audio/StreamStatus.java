package com.prilezo.arabic.audio;

/**
 * The status of a SHOUTcast stream as its server's 7.html page reports it: whether the source is
 * online, the listener counts, the bitrate and the title playing now. none() stands for "no
 * status" and is one shared object, compared by reference.
 */
public class StreamStatus {

    private static final StreamStatus NONE = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    /** Nonzero when the stream's source is connected. */
    final int online;
    final int currentListeners;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String streamTitle;

    StreamStatus(int currentListeners, int online, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static StreamStatus none() {
        return NONE;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
