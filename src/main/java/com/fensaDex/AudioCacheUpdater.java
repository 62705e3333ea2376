package com.fensaDex;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the open one: that file's cache
 * (the registered one, else the file's contents) gets the key pinned and DOWNLOADED and is saved.
 * Reports SAVED with key, path and the autoplay extras, or ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_SAVED = "com.fensaDex.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.fensaDex.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_PATH = "com.fensaDex.extra.PATH";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService; the foreground ends when the service stops.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String action = BROADCAST_SAVED;
        try {
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null) {
                cache = getFileStreamPath(fileName).exists()
                        ? AudioCacheLoader.read(this, fileName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            cache.setPinned(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cache);
        } catch (IOException | JSONException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_KEY, key);
        result.putExtra(EXTRA_PATH, intent.getStringExtra(EXTRA_PATH));
        result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
