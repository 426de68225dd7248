package com.raltemex.sholawathabibsyechoffline;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by audio URI, oldest first. Setting anything on an unknown key adds its item.
 * Methods are synchronized, because the saver and updater read a map on their worker threads
 * while AudioCacheService changes it on the main thread.
 */
public class AudioCacheMap {
    /**
     * Shared map that holds nothing. AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder of the cached files, the same for every map. Set once from AudioCacheService.onCreate,
     * so it also serves the map that the service's field initializer builds before any context.
     */
    static String cacheDirectory = "";

    public interface CacheDeleteCallback {
        void onDeleteFinished(String key, String path, boolean success);
    }

    /**
     * Told of every status change. May be null.
     */
    AudioCacheStatusListener statusListener;
    /**
     * Told of every file deleted because the map outgrew maxSize. May be null.
     */
    CacheDeleteCallback deleteCallback;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, CacheDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    /**
     * The item's file in the cache directory, or "" while the item has no file name.
     */
    public synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getAbsolutePath() : "";
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * The URI's hash keeps apart URIs that end in the same name, for example ".../a/song.mp3" and
     * ".../b/song.mp3". The guessed name keeps the extension.
     */
    public String createFileName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    /**
     * Only a status that differs from the current one is reported to statusListener.
     */
    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * Copies every item of map into this one. For a key both hold, map's values win.
     */
    public synchronized void mergeFrom(AudioCacheMap map) {
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = obtain(entry.getKey());
                item.fileName = entry.getValue().fileName;
                item.cached = entry.getValue().cached;
                item.progress = entry.getValue().progress;
                item.status = entry.getValue().status;
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest items past maxSize. Each dropped item's file is deleted off the main thread
     * and the outcome reported to deleteCallback.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            final String key = iterator.next().getKey();
            final String path = getPath(key);
            iterator.remove();
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onFinished(boolean success) {
                        if (deleteCallback != null) {
                            deleteCallback.onDeleteFinished(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * A JSON array of the items, oldest first. Only the file name and cached flag are kept: status
     * and progress start afresh when the map is read back.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("fileName", entry.getValue().fileName)
                    .put("cached", entry.getValue().cached));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            map.setFileName(item.getString("key"), item.getString("fileName"));
            map.setCached(item.getString("key"), item.getBoolean("cached"));
        }
        return map;
    }
}
