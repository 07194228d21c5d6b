/*
 * An IntentService that downloads one URL per queued request to a file and reports each stage
 * through LocalBroadcastManager. It sends DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED
 * broadcasts, each carrying a copy of the request's extras. onStartCommand runs on the main thread
 * and acts on CANCEL requests before the intent is queued. onHandleIntent runs on the worker
 * thread, reads the request extras and calls downloadFile, which opens the connection through
 * HttpDownloader and writes the file while a ProgressListener reports progress. The two threads
 * share the cancelled flags and sourceUri/timestamp, which identify the download a cancel applies
 * to.
 */
package com.prilezo.arabic.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Obtained in onCreate, before any intent is handled, and used by every broadcast this service
     * sends.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download before its connection opens, so a CANCEL or onDestroy during the
     * transfer sets the flag on the listener that is currently running.
     */
    ProgressListener progressCallback;
    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while the worker
     * thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * Identifies the request now being handled. onStartCommand compares a CANCEL's FROM_URI and
     * TIMESTAMP against these two fields.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so a running transfer sees the cancel on its next progress
        // callback.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns null when spec or destination is missing or an IOException occurs; the IOException
     * case also broadcasts ERROR. If destination is a directory, a file name guessed from spec is
     * appended. Without overwrite, an existing file is returned untouched.
     */
    private File downloadFile(final String spec, String destination,
                                              String acceptHeaderValue,
                                              Collection<String> unacceptableTypes,
                                              boolean overwrite,
                                              Intent intent) {
        if (spec == null || destination == null) {
            return null;
        }
        File outFile = new File(destination);
        if (outFile.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) {
                // IllegalArgumentException is not an IOException, so it is not caught below and
                // leaves onHandleIntent without any broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                outFile = new File(outFile, filename);
            }
        }
        if (!overwrite && outFile.exists()) {
            return outFile;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block undoes the
                // acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            try {
                String absolutePath = outFile.getAbsolutePath();
                Intent extendedIntent = new Intent();
                extendedIntent.setAction("com.prilezo.arabic.audio.FileDownloader.broadcast.DOWNLOADING");
                extendedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        extendedIntent.putExtras(extras);
                    }
                }
                extendedIntent.putExtra("com.prilezo.arabic.audio.extra.FROM_URI", spec);
                extendedIntent.putExtra("com.prilezo.arabic.audio.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(extendedIntent);
                progressCallback = new ProgressListener(spec, new Intent(intent));
                HttpURLConnection urlConnection =
                        HttpDownloader.openConnection(spec, acceptHeaderValue, null, 30000, 60000);
                // If no connection is returned, nothing is written, yet outFile is still returned
                // and DOWNLOADED follows unless the download was cancelled.
                if (urlConnection != null) {
                    if (unacceptableTypes != null &&
                            HttpDownloader.isUnacceptableContentType(urlConnection, unacceptableTypes)) {
                        // FileNotFoundException is an IOException, so the catch below reports it
                        // as ERROR with this message and returns null.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.writeToFile(urlConnection, outFile, progressCallback);
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(spec, e.getMessage(), intent);
                return null;
            }
        } finally {
            // Runs on every exit, including the null return after an IOException and an uncaught
            // exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return outFile;
    }

    /**
     * Unlike the other broadcasts, this one carries no TO_PATH.
     */
    private void broadcastCancelled(String spec, Intent intent) {
        Intent extendedIntent = new Intent();
        extendedIntent.setAction("com.prilezo.arabic.audio.FileDownloader.broadcast.CANCELLED");
        extendedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extendedIntent.putExtras(extras);
            }
        }
        extendedIntent.putExtra("com.prilezo.arabic.audio.extra.FROM_URI", spec);
        broadcastManager.sendBroadcast(extendedIntent);
    }

    private void broadcastError(String spec, String error, Intent intent) {
        Intent extendedIntent = new Intent();
        extendedIntent.setAction("com.prilezo.arabic.audio.FileDownloader.broadcast.ERROR");
        extendedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extendedIntent.putExtras(extras);
            }
        }
        extendedIntent.putExtra("com.prilezo.arabic.audio.extra.FROM_URI", spec);
        extendedIntent.putExtra("com.prilezo.arabic.audio.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(extendedIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is no download request.
        if ("com.prilezo.arabic.audio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra("com.prilezo.arabic.audio.extra.FROM_URI");
        // A missing TIMESTAMP reads as 0, which onStartCommand treats as "no timestamp" and which
        // skips the ordering check.
        timestamp = intent.getLongExtra("com.prilezo.arabic.audio.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.prilezo.arabic.audio.extra.TO_PATH");
        String acceptHeaderValue = intent.getStringExtra("com.prilezo.arabic.audio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.prilezo.arabic.audio.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the request sets OVERWRITE to false.
        boolean overwrite = intent.getBooleanExtra("com.prilezo.arabic.audio.extra.OVERWRITE", true);
        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File outFile = downloadFile(sourceUri, toPath, acceptHeaderValue, unacceptableTypes, overwrite, intent);
            // Checked before the result, so a cancelled request sends CANCELLED even if
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else if (outFile != null) {
                // Notify receivers that the download has finished
                String absolutePath = outFile.getAbsolutePath();
                Intent extendedIntent = new Intent();
                extendedIntent.setAction("com.prilezo.arabic.audio.FileDownloader.broadcast.DOWNLOADED");
                extendedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        extendedIntent.putExtras(extras);
                    }
                }
                extendedIntent.putExtra("com.prilezo.arabic.audio.extra.FROM_URI", sourceUri);
                extendedIntent.putExtra("com.prilezo.arabic.audio.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(extendedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.prilezo.arabic.audio.FileDownloader.action.CANCEL")) {
                String uriString = intent.getStringExtra("com.prilezo.arabic.audio.extra.FROM_URI");
                long requestTimestamp = intent.getLongExtra("com.prilezo.arabic.audio.extra.TIMESTAMP", 0);
                // 0 on either side skips the check. Otherwise the cancel must not be older: with a
                // running timestamp of 1000, a cancel stamped 900 is ignored and one stamped 1000
                // or later applies.
                boolean timestampOK = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;
                // && binds tighter than ||. A CANCEL without FROM_URI stops whatever is running;
                // otherwise FROM_URI must be non-empty, equal sourceUri and pass timestampOK.
                if (uriString == null || uriString.length() > 0 && uriString.equals(sourceUri) &&
                        timestampOK) {
                    cancelled = true;
                    if (progressCallback != null) {
                        progressCallback.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still queued here, which is why onHandleIntent returns early for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressListener implements HttpDownloader.ProgressCallback {

        /**
         * File size increment per broadcast as a portion of total file size.
         */
        private final static double CHUNK_FRACTION = 0.05;
        /**
         * 2 MiB, the floor for the number of bytes between progress broadcasts.
         */
        private final static int MIN_CHUNK_SIZE = 2 * 1024 * 1024;
        /**
         * Package-private so the outer service can set it from the main thread.
         */
        boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        ProgressListener(String uri, Intent intent) {
            fromUri = uri;
            requestIntent = intent;
        }

        @Override
        public int getChunkSize() {
            // 5% of the total, with 2 MiB as the floor: 100,000,000 bytes gives 5,000,000, while
            // 10,000,000 bytes gives 500,000 and is raised to 2,097,152. A total of 0 also yields
            // 2,097,152.
            return Math.max((int) (totalBytes * CHUNK_FRACTION), MIN_CHUNK_SIZE);
        }

        /**
         * Notify receivers of download progress.
         *
         * @param progressBytes Size downloaded so far
         * @return Whether the download has been cancelled.
         */
        @Override
        public boolean onProgress(long progressBytes) {
            // After a cancel no more PROGRESS broadcasts are sent, and returning true reports the
            // cancel back to the caller.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.prilezo.arabic.audio.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    Bundle extras = requestIntent.getExtras();
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                }
                intent.putExtra("com.prilezo.arabic.audio.extra.FROM_URI", fromUri);
                intent.putExtra("com.prilezo.arabic.audio.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.prilezo.arabic.audio.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public void setTotalBytes(long bytes) {
            // Until this is called, totalBytes is 0, so PROGRESS reports a total of 0 and
            // getChunkSize returns the minimum.
            totalBytes = bytes;
        }
    }

}
