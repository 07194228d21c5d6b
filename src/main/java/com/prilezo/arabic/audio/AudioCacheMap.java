package com.prilezo.arabic.audio;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of one cache file: track URI -> CacheItem. Downloaded files live in one cache directory
 * under the app's external files (or, without external storage, its internal files), and an entry
 * keeps its file's name in that directory. Every status change is told to statusListener. The map
 * is read and written by the service's main thread, the cache sync task and the saver, so the
 * entries are held in a concurrent map.
 */
public class AudioCacheMap {

    /**
     * Told when a cached file was deleted, or could not be.
     */
    public interface CacheDeleteListener {
        void onCacheFileDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * A map that is never current: AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String CACHE_FOLDER = "audio_cache";

    /**
     * Set by AudioCacheService.onCreate; the cache directory is made inside it.
     */
    private static File baseDirectory;

    /**
     * Installed by AudioCacheService for the map it holds. The map itself deletes no files: the
     * service deletes them with FileDeleteTask.
     */
    CacheDeleteListener deleteListener;
    AudioCacheApi.ItemStatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Uses the app's external files directory, or its internal one when external storage is not
     * available.
     */
    static void setBaseDirectory(Context context) {
        File external = context.getExternalFilesDir(null);
        baseDirectory = (external != null ? external : context.getFilesDir());
    }

    public String getCacheDirectory() {
        return new File(baseDirectory, CACHE_FOLDER).getPath();
    }

    /**
     * The file for a URI in the cache directory: a hash of the whole URI keeps tracks with the same
     * file name apart, e.g. "http://host/a/01.mp3" -> ".../audio_cache/1c2f3e4d_01.mp3".
     */
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getCacheDirectory(),
                Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "")).getPath();
    }

    /**
     * Takes the other map's entries that this map lacks, and those the other map has downloaded.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey()) || entry.getValue().saved) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public boolean isTracked(String uri) {
        return find(uri) != null;
    }

    /**
     * True when the URI's file was downloaded and has a name in the cache directory.
     */
    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.saved && item.filename.length() > 0;
    }

    /**
     * The item of a URI, or an empty item for a URI this map does not track.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return (item != null ? item : CacheItem.empty());
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The full path of the URI's file, or "" when it has none.
     */
    public String getFilePath(String uri) {
        CacheItem item = find(uri);
        return (item != null && item.filename.length() > 0
                ? new File(getCacheDirectory(), item.filename).getPath() : "");
    }

    /**
     * Keeps the file's name; the file is expected in the cache directory.
     */
    public void setFilePath(String uri, String path) {
        track(uri).filename = new File(path).getName();
    }

    public void setDownloaded(String uri, boolean downloaded) {
        track(uri).saved = downloaded;
    }

    public void setProgress(String uri, int percent) {
        track(uri).progress = percent;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = track(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.setItemStatus(uri, status);
            }
        }
    }

    /**
     * The form in which AudioCacheSaver writes a map: one object per URI.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("filename", item.filename);
            itemJson.put("saved", item.saved);
            itemJson.put("status", item.status.name());
            itemJson.put("progress", item.progress);
            itemJson.put("playbackPosition", item.playbackPosition);
            json.put(entry.getKey(), itemJson);
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject itemJson = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.filename = itemJson.getString("filename");
            item.saved = itemJson.getBoolean("saved");
            item.status = CacheItem.CacheStatus.valueOf(itemJson.getString("status"));
            item.progress = itemJson.getInt("progress");
            item.playbackPosition = itemJson.getInt("playbackPosition");
            map.items.put(uri, item);
        }
        return map;
    }

    private CacheItem find(String uri) {
        return (uri != null ? items.get(uri) : null);
    }

    /**
     * The URI's entry, made when the URI is not tracked yet.
     */
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
