package com.fensaDex;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, the track's cache
 * state and whether its downloaded copy is kept (pinned).
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
    }

    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    int priority;
    int progress;
    String tempPath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
