/*
 * An IntentService that handles one start intent at a time on its worker thread. It turns a JSON
 * file in the app's files directory into an AudioCacheMap and makes it available through
 * AudioCacheService. The static read helper is also used by AudioCacheUpdater to load a file that
 * has no registered cache.
 */
package com.fensaDex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file of the app's files directory, registers the cache under the file's name
 * (AudioCacheService.registerCache) and then reports LOADED, FILE_NOT_FOUND or ERROR with the name
 * and the merge flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.fensaDex.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.fensaDex.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.fensaDex.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_MERGE_AND_DELETE = "com.fensaDex.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The action starts as FILE_NOT_FOUND, so a missing file skips reading and registration; a
        // read or parse failure turns it into ERROR and registers nothing under the name.
        String action = BROADCAST_FILE_NOT_FOUND;
        if (getFileStreamPath(fileName).exists()) {
            try {
                AudioCacheService.registerCache(fileName, read(this, fileName));
                action = BROADCAST_LOADED;
            } catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The merge flag goes back unchanged, false when absent, so the broadcast's receiver gets
        // the same flag the caller sent.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // The buffer is sized to the file's length, and readFully fills it completely or throws
        // EOFException, an IOException, if the file ends sooner.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return AudioCacheMap.fromJson(new String(bytes, "UTF-8"));
    }
}
