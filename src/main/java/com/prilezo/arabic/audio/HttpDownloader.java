package com.prilezo.arabic.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP GET of one resource into a file, with progress reported to a callback chunk by chunk.
 */
public class HttpDownloader {

    /**
     * Told of the content length first, then of the bytes written after each chunk. onProgress
     * answers true to stop the transfer.
     */
    public interface ProgressCallback {
        int getChunkSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long bytes);
    }

    private static final int BUFFER_SIZE = 8192;

    /**
     * Opens a GET request and waits for the answer. An answer other than 2xx (after redirects) is
     * thrown as an IOException naming the status.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader,
                                                   Map<String, String> headers,
                                                   int connectTimeout, int readTimeout)
            throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeout);
        http.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            http.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int status = http.getResponseCode();
        if (status / 100 != 2) {
            http.disconnect();
            throw new IOException("HTTP " + status + " " + http.getResponseMessage() + ": " + url);
        }
        return http;
    }

    /**
     * Compares the media type of the answer, without parameters, with the given types, ignoring
     * case: "text/html; charset=UTF-8" matches "text/html". An answer without a type is accepted.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection,
                                                    Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mediaType = contentType.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to the file. After each getChunkSize() bytes, and after the last bytes, the
     * callback hears the count so far; when it answers true, or the transfer fails, the partial
     * file is deleted.
     */
    public static void writeToFile(HttpURLConnection connection, File file,
                                   ProgressCallback callback) throws IOException {
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            callback.setTotalBytes(connection.getContentLength());
            int chunkSize = callback.getChunkSize();
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            long written = 0;
            long reported = 0;
            boolean stopped = false;
            int count;
            // Reads never cross a chunk's end, so the reports fall exactly on chunk boundaries.
            while (!stopped && (count = in.read(buffer, 0,
                    (int) Math.min(buffer.length, reported + chunkSize - written))) != -1) {
                out.write(buffer, 0, count);
                written += count;
                if (written - reported == chunkSize) {
                    reported = written;
                    stopped = callback.onProgress(written);
                }
            }
            if (!stopped && written > reported) {
                stopped = callback.onProgress(written);
            }
            complete = !stopped;
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
