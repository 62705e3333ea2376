package com.fensaDex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a URI over HTTP to a path for AudioCacheService, one request at a time. The body goes
 * to the path plus AudioCacheMap.TEMP_SUFFIX and is renamed to the path when complete. Each
 * request is answered by local broadcasts (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR) that carry the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.fensaDex.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADED = "com.fensaDex.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.fensaDex.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.fensaDex.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.fensaDex.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.fensaDex.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.fensaDex.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.fensaDex.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.fensaDex.extra.OVERWRITE";

    // URIs whose cancel request arrived and has not had its turn in the queue yet.
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, so the running or a queued download of that URI stops. Its
        // own turn in the queue clears the note, so later requests for the URI are not cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        if (cancelled.contains(fromUri)) {
            send(BROADCAST_CANCELLED, intent);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(BROADCAST_DOWNLOADED, intent);
            return;
        }
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        send(BROADCAST_DOWNLOADING, intent);
        try {
            if (fetch(intent, fromUri, temp)) {
                if (!temp.renameTo(target)) {
                    throw new IOException("Cannot rename " + temp + " to " + target);
                }
                send(BROADCAST_DOWNLOADED, intent);
            } else {
                temp.delete();
                send(BROADCAST_CANCELLED, intent);
            }
        } catch (IOException e) {
            temp.delete();
            send(BROADCAST_ERROR, new Intent(intent)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    // Writes the body to the temp file, with PROGRESS at most twice a second. False when cancelled
    // on the way. A status other than 200 or a refused content type is an error.
    private boolean fetch(Intent intent, String fromUri, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + ": " + fromUri);
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Refused content type " + type + ": " + fromUri);
            }
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancelled.contains(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - reported >= 500) {
                        reported = now;
                        send(BROADCAST_PROGRESS, new Intent(intent)
                                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private void send(String action, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
