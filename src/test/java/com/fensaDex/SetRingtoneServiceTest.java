/*
 * These tests drive SetRingtoneService under Robolectric. Each test starts the service with an
 * audio item, the "audio" folder and a ringtone type, then waits until a local broadcast has been
 * recorded. A receiver registered before each test writes every broadcast action into a shared
 * list, and set() returns the first entry. On success, assertDefault checks that the type's system
 * default points at a MediaStore audio row in the expected directory, flagged for that use,
 * holding exactly the source bytes. On failure, the default is expected to stay null.
 */
package com.fensaDex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.fensaDex.stubs.StubServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for each test method, so this list starts empty every time
     * and get(0) is always the current test's first broadcast.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        // Success and error share one filter, so set() returns whichever outcome the service
        // reports.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with the local manager, so only broadcasts sent through LocalBroadcastManager
        // in this process are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as a screen does and returns the broadcast it answers with. */
    private String set(AudioItem item, int type) {
        // Under Robolectric, startService only records the intent; SystemPart.until below hands it
        // to a real service instance.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.fensaDex.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.fensaDex.SetRingtoneService.AUDIO_FOLDER", "audio")
                .putExtra("com.fensaDex.SetRingtoneService.RINGTONE_TYPE", type));
        // Each pass delivers pending starts, runs an IntentService's worker looper and idles the
        // main looper. If no broadcast is recorded within 10 seconds, it throws an AssertionError.
        new SystemPart().until(() -> !results.isEmpty(), 10000);
        return results.get(0);
    }

    /** Checks that the type's default is a new MediaStore entry in its folder holding the bytes. */
    private void assertDefault(int type, String directory, String flag, byte[] bytes) throws Exception {
        Uri entry = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // removeId strips the trailing row id, so an entry such as the external audio collection
        // plus "/42" compares equal to the bare collection URI. This proves the default is a
        // MediaStore row.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(entry));
        try (Cursor row = app.getContentResolver().query(entry,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null);
             InputStream in = app.getContentResolver().openInputStream(entry)) {
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH may carry a trailing slash, as in "Ringtones/", which is trimmed
            // before comparing with the bare directory name.
            assertEquals(directory, row.getString(0).replaceAll("/$", ""));
            // The type's flag column, such as IS_RINGTONE or IS_ALARM, must read 1.
            assertEquals(1, row.getInt(1));
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void anAssetBecomesTheRingtone() throws Exception {
        String result = set(new AudioItem("tone1.wav", "Tone", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result);
        byte[] asset;
        try (InputStream in = app.getAssets().open("audio/tone1.wav")) {
            asset = in.readAllBytes();
        }
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, asset);
    }

    @Test
    public void aRemoteFileBecomesTheAlarmSound() throws Exception {
        // These bytes begin with the ID3 tag marker and are written into the temporary folder that
        // the stub server serves.
        byte[] bytes = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};
        Files.write(folder.getRoot().toPath().resolve("wake.mp3"), bytes);
        // The URL is built from server.port(), so it uses whatever port the server reports rather
        // than a fixed one.
        StubServer server = StubServer.start(0, folder.getRoot());
        try {
            String result = set(new AudioItem("http://127.0.0.1:" + server.port() + "/files/wake.mp3", "Wake", "",
                    AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);

            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result);
            assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                    MediaStore.Audio.AudioColumns.IS_ALARM, bytes);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running for
            // later tests.
            server.stop();
        }
    }

    @Test
    public void aMissingAssetReportsAnError() {
        String result = set(new AudioItem("missing.wav", "Gone", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, result);
        // A null default shows the failed copy left the notification setting unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
