/*
 * Exercises AudioCacheService under Robolectric by starting it with intents that name files served
 * by a StubServer from a temporary folder, then checking the local broadcasts it sends, its cache
 * items, its files and its download notification. setUp writes the served files, points
 * java.io.tmpdir at the app's cache directory, registers one receiver for the service's broadcasts
 * and creates the service through SystemPart; tearDown undoes each of these. Each download command
 * goes through sendAndWait, which clears the received list before starting the service, so every
 * check sees only the broadcasts of the latest command. The last test saves the cache, replaces
 * the service with a new one and loads the saved file back.
 */
package com.fensaDex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fensaDex.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action of the already-in-cache broadcast, spelled out as a literal; the filter in setUp
     * listens for it beside the service's public BROADCAST_ constants.
     */
    private static final String ALREADY_IN_CACHE = "com.fensaDex.AudioCache.broadcast.ALREADY_IN_CACHE";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of every broadcast the receiver got, in arrival order.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Message of the latest BROADCAST_ERROR; it is only overwritten by the next error, so
     * refusedDownloadsReportError reads it right after each refused URI.
     */
    private String errorMessage;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getAction());
            if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
                errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            }
        }
    };
    /**
     * 100 000 zero bytes served as song.mp3; downloadLandsInCache compares the cached file with it
     * byte for byte.
     */
    private final byte[] song = new byte[100_000];
    /**
     * java.io.tmpdir as it was before setUp changed it, put back in tearDown so later tests see
     * the original value.
     */
    private String tmpDir;
    private StubServer server;
    private SystemPart system;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Files.write(folder.newFile("song.mp3").toPath(), song);
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
        // Started with port 0; url() builds every address from whatever server.port() then
        // reports.
        server = StubServer.start(0, folder.getRoot());
        // Android sets java.io.tmpdir to the app's cache directory.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        IntentFilter filter = new IntentFilter(ALREADY_IN_CACHE);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED}) {
            filter.addAction(action);
        }
        // An IntentFilter needs every category an intent carries, so intents sent with
        // CATEGORY_DEFAULT match only with this line; intents without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        system = new SystemPart();
        service = system.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: its receivers go with the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        server.stop();
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.port() + "/files/" + name;
    }

    private void send(String action, String uri) {
        // The URI and autoplay extras use literal keys, and autoplay is always false here.
        app.startService(new Intent(action, null, app, AudioCacheService.class)
                .putExtra("com.fensaDex.extra.FROM_URI", uri)
                .putExtra("com.fensaDex.extra.AUTOPLAY", false));
    }

    private void sendAndWait(String action, String uri, String broadcast) {
        // Cleared first so a broadcast left from an earlier command can't satisfy the wait below.
        received.clear();
        send(action, uri);
        system.until(() -> received.contains(broadcast), 10_000);
    }

    private boolean notificationGone() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null from the shadow means no notification with id R.id.audio_download_notification is
        // showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) == null;
    }

    @Test
    public void downloadLandsInCache() throws Exception {
        String uri = url("song.mp3");
        sendAndWait(AudioCacheService.ACTION_DOWNLOAD, uri, AudioCacheService.BROADCAST_DOWNLOADED);

        assertTrue(received.contains(AudioCacheService.BROADCAST_DOWNLOADING));
        // The file at the path the service gives for the URI must hold exactly the served bytes.
        assertArrayEquals(song, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        CacheItem item = service.getItem(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The item's fileName and its URI lead getPath to the same file.
        assertEquals(service.getPath(uri), service.getPath(item.fileName));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(notificationGone());
    }

    @Test
    public void secondDownloadIsAlreadyInCacheAndLeavesNoNotification() {
        String uri = url("song.mp3");
        sendAndWait(AudioCacheService.ACTION_DOWNLOAD, uri, AudioCacheService.BROADCAST_DOWNLOADED);
        // The second request for the same URI waits for ALREADY_IN_CACHE; since received was
        // cleared, the DOWNLOADING check below concerns this request only.
        sendAndWait(AudioCacheService.ACTION_DOWNLOAD, uri, ALREADY_IN_CACHE);

        assertFalse(received.contains(AudioCacheService.BROADCAST_DOWNLOADING));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(notificationGone());
    }

    @Test
    public void refusedDownloadsReportError() {
        // missing.mp3 was never written and page.html holds HTML, so both downloads must end in
        // BROADCAST_ERROR.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String uri = url(name);
            sendAndWait(AudioCacheService.ACTION_DOWNLOAD, uri, AudioCacheService.BROADCAST_ERROR);

            assertFalse(received.contains(AudioCacheService.BROADCAST_DOWNLOADED));
            assertTrue(errorMessage, errorMessage.endsWith(": " + uri));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getPath(uri)).exists());
            // Neither the final file nor the temporary one may be left behind after a refusal.
            assertFalse(new File(service.getTempPath(uri)).exists());
            assertTrue(notificationGone());
        }
    }

    @Test
    public void saveThenLoadBringsItemsBack() {
        String uri = url("song.mp3");
        String name = "test_cache.dat";
        sendAndWait(AudioCacheService.ACTION_DOWNLOAD, uri, AudioCacheService.BROADCAST_DOWNLOADED);
        // Started without send() because the save command takes EXTRA_FILENAME and no URI.
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name));
        system.until(() -> received.contains(AudioCacheService.BROADCAST_SAVED), 10_000);

        // A new service with nothing in memory, as after a restart of the app.
        service.onDestroy();
        // Resetting the registration under the name to null lets the waits below detect a load by
        // findCache turning non-null again.
        AudioCacheService.registerCache(name, null);
        system = new SystemPart();
        service = system.service(AudioCacheService.class);
        // The new service starts with no item for the URI.
        assertFalse(service.hasItem(uri));

        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name);
        app.startService(load);
        system.until(() -> AudioCacheService.findCache(name) != null, 10_000);
        // The file isn't open, so a second load reads it again.
        AudioCacheService.registerCache(name, null);
        app.startService(load);
        system.until(() -> AudioCacheService.findCache(name) != null, 10_000);
        // The loaded file is selected before its items are read.
        service.setCurrentFile(name);

        CacheItem item = service.getItem(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The cached file is still on disk and the loaded item's fileName still leads to it.
        assertTrue(new File(service.getPath(item.fileName)).exists());
    }
}
