/*
 * Handles one intent at a time on the IntentService worker thread. Each request picks the public
 * folder from the ringtone type, opens the track's bytes and describes it in a MediaStore row. It
 * stores the file and row in the order the Android version needs, then makes the new row the
 * type's default. An IOException or RuntimeException at any step, a missing audio item among them,
 * is logged and ends the request with the error broadcast.
 */
package com.fensaDex;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset under the
 * playlist's folder, or a remote file) to the public folder for that type as a MediaStore entry
 * and makes that entry the default. Broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.fensaDex.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.fensaDex.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.fensaDex.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.fensaDex.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.fensaDex.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays the error action unless the default is set below.
        String result = BROADCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing extra means a ringtone, and any type other than alarm or notification is
            // stored in the ringtones folder.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Both the stored file name and the MIME lookup come from the last segment, for
            // example bell.mp3 from sounds/bell.mp3, and an unknown extension leaves the MIME type
            // null.
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri entry;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore places the file in the folder and opens it for us.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                entry = getContentResolver().insert(table, values);
                copy(in, getContentResolver().openOutputStream(entry));
            } else {
                // Before Q the file is written first and the row then points at it through DATA.
                // The result of mkdirs is ignored since the folder may already exist, and a file
                // of the same name is overwritten.
                File folder = Environment.getExternalStoragePublicDirectory(directory);
                folder.mkdirs();
                File file = new File(folder, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                entry = getContentResolver().insert(table, values);
            }
            if (entry != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent after the try, so the caller hears back for every request that did not throw an
        // Error.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** The track's bytes: the asset folder/uri, or the file at the uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The folder prefixes the asset path only when it is non-empty: folder chimes and uri
            // bell.mp3 open chimes/bell.mp3.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream to) throws IOException {
        // Both streams are closed, output first, even when a read or write throws.
        try (InputStream input = in; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
