package com.prilezo.arabic.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map kept in one file of the app's files directory (extra FILENAME) and registers
 * it with AudioCacheService under that name. It then broadcasts LOADED, FILE_NOT_FOUND for a
 * missing file or ERROR for an unreadable one, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String TAG = "AudioCacheLoader";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prilezo.arabic.audio.extra.FILENAME");
        String action;
        if (!getFileStreamPath(filename).exists()) {
            action = "com.prilezo.arabic.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, read(this, filename));
                action = "com.prilezo.arabic.audio.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Unable to read " + filename, e);
                action = "com.prilezo.arabic.audio.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prilezo.arabic.audio.extra.FILENAME", filename);
        broadcast.putExtra("com.prilezo.arabic.audio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.prilezo.arabic.audio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a map that AudioCacheSaver.write wrote (JSON text).
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(new JSONObject(text.toString("UTF-8")));
        } finally {
            in.close();
        }
    }
}
