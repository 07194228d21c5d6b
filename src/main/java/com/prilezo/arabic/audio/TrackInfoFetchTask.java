package com.prilezo.arabic.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches and parses the SHOUTcast status page of a stream, {@code <scheme>://<host>:<port>/7.html}
 * of the stream's URI. The page's body holds one comma-separated line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title (the title may itself contain commas). fetch blocks, so it runs on a worker thread,
 * and reports to the listener on that thread.
 */
public class TrackInfoFetchTask {

    /** The page was read but holds no well-formed status line; the page is passed on. */
    static final int ERROR_MALFORMED_PAGE = -1;
    /** The server could not be reached or the transfer failed; there is no page. */
    private static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error status; its error page is passed on. */
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Receives the parsed status, or the page (null when there is none) and one of the ERROR_
     * codes.
     */
    public interface Listener {
        void onStatus(StreamStatus streamStatus);

        void onError(String html, int errorCode);
    }

    private final Listener listener;

    public TrackInfoFetchTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * SHOUTcast v1 servers answer 7.html only to a browser-like User-Agent, so one is sent.
     */
    public void fetch(String streamUri) {
        String html;
        int responseCode;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            responseCode = connection.getResponseCode();
            html = readAll(responseCode == HttpURLConnection.HTTP_OK
                    ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            listener.onError(null, ERROR_CONNECTION);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            listener.onError(html, ERROR_HTTP_STATUS);
            return;
        }
        StreamStatus status = parse(html);
        if (status == null) {
            listener.onError(html, ERROR_MALFORMED_PAGE);
        } else {
            listener.onStatus(status);
        }
    }

    /**
     * Returns the status in the page's body, or null when there is no body, the line has fewer
     * than seven fields or one of the first six is not a whole number.
     */
    static StreamStatus parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int open = lower.indexOf("<body>");
        int close = lower.indexOf("</body>");
        if (open < 0 || close < open) {
            return null;
        }
        String[] fields = html.substring(open + "<body>".length(), close).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamStatus(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }

    /** An error response may have no body at all, which reads as "". */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
