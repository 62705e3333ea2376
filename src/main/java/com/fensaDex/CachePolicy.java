package com.fensaDex;

/**
 * What the cache may do. Caching and downloads are always allowed, and queued downloads are
 * started automatically.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    static boolean isCacheAllowed() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }

    static boolean canDownload() {
        return true;
    }
}
