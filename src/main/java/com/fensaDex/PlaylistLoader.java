/*
 * Declares what a bound screen may ask of the audio cache: starting, cancelling and deleting
 * downloads named by source URI, and reading or setting an entry's pin, priority, state, progress
 * and file paths named by key.
 */
package com.fensaDex;

import android.app.PendingIntent;

/**
 * The cache API of AudioCacheService that bound screens call.
 */
public interface PlaylistLoader {
    boolean downloadIfNeeded(String fromUri);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void setPinned(String key, boolean pinned);

    void setPriority(String key, int priority);

    void setState(String key, CacheItem.CacheState state);

    void setProgressState(String key, int progress, CacheItem.CacheState state);

    String getCurrentPath();

    String getPath(String key);

    String getTempPath(String key);
}
