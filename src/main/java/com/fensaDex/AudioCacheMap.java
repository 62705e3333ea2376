package com.fensaDex;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index of one file: items by key (the track's URI), in the order they were added. Each
 * item's file lies in the cache directory. Screens call in from background tasks, so every access
 * is synchronized.
 */
public class AudioCacheMap {

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // A download is written to its path plus this suffix and renamed when complete.
    static final String TEMP_SUFFIX = ".tmp";

    interface DeleteCallback {
        void onDeleted(String key, String path, boolean ok);
    }

    DeleteCallback deleteCallback;
    Listener statusListener;

    private final int size;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    // The app's cache directory, which Android gives every app process as java.io.tmpdir.
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // Takes a URI key or the file name of an item.
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key.indexOf('/') < 0 ? key : fileNameFor(key);
        return new File(getDirectory(), name).getPath();
    }

    synchronized String createTempPath(String key) {
        return getPath(key) + TEMP_SUFFIX;
    }

    synchronized void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath;
    }

    synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    // An item is cached while its downloaded copy is pinned.
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChange(key, state);
            }
        }
    }

    synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        obtain(key).progress = progress;
        setState(key, state);
    }

    synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    synchronized void setPriority(String key, int priority) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.priority = priority;
        }
    }

    // The other cache's items are added to this one and replace those with the same key.
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    // The item for the key, made if missing. A full cache first drops its oldest unpinned item,
    // deleting that item's file if there is one and reporting the deletion.
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            if (items.size() >= size) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (!entry.getValue().pinned) {
                        String oldKey = entry.getKey();
                        File file = new File(getPath(oldKey));
                        items.remove(oldKey);
                        if (file.exists() && deleteCallback != null) {
                            deleteCallback.onDeleted(oldKey, file.getPath(), file.delete());
                        }
                        break;
                    }
                }
            }
            item = new CacheItem();
            item.fileName = fileNameFor(key);
            items.put(key, item);
        }
        return item;
    }

    // The key's hash with the extension of its last path segment, for example "5d41402a.mp3".
    private static String fileNameFor(String key) {
        String segment = key.substring(key.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        String extension = dot >= 0 && segment.length() - dot <= 5 ? segment.substring(dot) : "";
        return Integer.toHexString(key.hashCode()) + extension;
    }

    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("state", item.state.name())
                    .put("pinned", item.pinned)
                    .put("priority", item.priority));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("fileName");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.pinned = entry.getBoolean("pinned");
            item.priority = entry.getInt("priority");
            cache.items.put(key, item);
        }
        return cache;
    }
}
