package com.fensaDex;

/**
 * Told of each state change of an item in an AudioCacheMap.
 */
public interface Listener {
    void onStatusChange(String file, CacheItem.CacheState state);
}
