package com.prilezo.arabic.audio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under a file name (extra FILENAME) to
 * that file in the app's files directory, and broadcasts SAVED, or ERROR, with FILENAME. It is
 * started as a foreground service, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

    private static final String TAG = "AudioCacheSaver";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prilezo.arabic.audio.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.prilezo.arabic.audio.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                write(this, filename, cache);
                action = "com.prilezo.arabic.audio.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Unable to write " + filename, e);
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prilezo.arabic.audio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map as JSON text, replacing the file.
     */
    static void write(Context context, String filename, AudioCacheMap cache)
            throws IOException, JSONException {
        byte[] text = cache.toJson().toString().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    /**
     * The notification the cache services show while in the foreground, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }
}
