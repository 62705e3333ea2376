package com.fensaDex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under the given file name (AudioCacheService.findCache) to that
 * file in the app's files directory, and reports SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.fensaDex.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.fensaDex.AudioCacheSaver.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService; the foreground ends when the service stops.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                write(this, fileName, cache);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                // Reported as ERROR.
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException, JSONException {
        String json = cache.toJson();
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    // On the channel AudioCacheService made before it started this service.
    static android.app.Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(android.app.Notification.CATEGORY_SERVICE)
                .build();
    }
}
