package com.prilezo.arabic.audio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (action SET_DOWNLOADED,
 * extras AUDIO_CACHE_FILENAME, KEY = the track URI, PATH = its file). The map is the one registered
 * under that name, else the one in the file, else a new one. It broadcasts SAVED, or ERROR, with
 * all the request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back. It is started as
 * a foreground service, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String TAG = "AudioCacheUpdater";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.prilezo.arabic.audio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.prilezo.arabic.audio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prilezo.arabic.audio.extra.KEY");
        String path = intent.getStringExtra("com.prilezo.arabic.audio.extra.PATH");
        String action = "com.prilezo.arabic.audio.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = (getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null));
            }
            cache.setFilePath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            action = "com.prilezo.arabic.audio.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Unable to update " + filename, e);
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
