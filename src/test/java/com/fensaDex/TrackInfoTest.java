/*
 * Tests, under Robolectric, the background tasks that read stream status pages and audio file
 * tags. The first two tests run MetadataFetchTask against loopback HTTP servers: a StubServer with
 * one listener attached, then a bare JDK server that answers every path with the same HTML body.
 * The fetch helper records each callback in order for comparison. The last test registers fake
 * tags and an exception with ShadowMediaMetadataRetriever before starting AssetInfoTask and
 * RemoteMetadataTask, then hands system.until a condition that holds once all four results have
 * arrived.
 */
package com.fensaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.fensaDex.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final SystemPart system = new SystemPart();

    /** Runs a MetadataFetchTask and returns its calls: errors as "uri code", then the metadata. */
    private List<Object> fetch(String streamUri) {
        List<Object> calls = new ArrayList<>();
        new MetadataFetchTask(new MetadataFetchTask.ItemCallback() {
            @Override
            public void onMetadataFetched(StreamMetadata m) {
                calls.add(m);
            }

            @Override
            public void onFetchError(String badUri, int code) {
                calls.add(badUri + " " + code);
            }
        }).execute(streamUri);
        // The condition holds only when the last recorded call is a StreamMetadata, so every case
        // here expects each fetch to end with one onMetadataFetched, even after an error; error
        // strings recorded before it stay in order ahead of it.
        system.until(() -> !calls.isEmpty() && calls.get(calls.size() - 1) instanceof StreamMetadata, 10000);
        return calls;
    }

    /**
     * The order is status, current, unique, peak, max, bitrate, matching the expected list in the
     * status page test rather than the column order of the page.
     */
    private static List<Integer> counts(Object fetched) {
        StreamMetadata m = (StreamMetadata) fetched;
        return List.of(m.streamStatus, m.currentListeners, m.uniqueListeners, m.peakListeners, m.maxListeners,
                m.bitrate);
    }

    @Test
    public void theStatusPageFollowsTheStreamsListeners() throws Exception {
        // The 8000 zero bytes only make the file exist as audio; the comma in the name reaches the
        // status page as part of SONGTITLE, so the title assertion checks that a comma after the
        // sixth field stays inside the title.
        Files.write(folder.getRoot().toPath().resolve("Night Drive, Part 1.mp3"), new byte[8000]);
        StubServer server = StubServer.start(0, folder.getRoot());
        try {
            String stream = "http://127.0.0.1:" + server.port() + "/stream";
            // Reading 16 bytes ensures the stub has taken this connection as a listener before the
            // status page is fetched, which is why current, unique and peak are all 1; 32 and 128
            // are the stub's fixed maximum and bitrate.
            HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
            listener.getInputStream().readNBytes(16);

            List<Object> calls = fetch(stream);
            assertEquals(List.of(1, 1, 1, 1, 32, 128), counts(calls.get(0)));
            assertEquals("Night Drive, Part 1", ((StreamMetadata) calls.get(0)).getSongTitle());

            // Closing the listener makes the stub's next write fail, which ends that stream loop
            // before the server is stopped.
            listener.disconnect();
        } finally {
            server.stop();
        }
    }

    @Test
    public void aHostWithoutAStatusPageReportsTheStreamUri() throws Exception {
        // Held in a one-element array so the handler lambda can see the code being changed between
        // fetches.
        int[] status = {404};
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            byte[] body = "<html><body>No such page</body></html>".getBytes();
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        String stream = "http://127.0.0.1:" + host.getAddress().getPort() + "/live";

        // 404 must be reported as -3, a 200 whose body is no status line as -1, and a refused
        // connection once the host is stopped as -2; each case still ends with
        // StreamMetadata.empty().
        assertEquals(List.of(stream + " -3", StreamMetadata.empty()), fetch(stream));
        status[0] = 200;
        assertEquals(List.of(stream + " -1", StreamMetadata.empty()), fetch(stream));
        host.stop(0);
        assertEquals(List.of(stream + " -2", StreamMetadata.empty()), fetch(stream));
    }

    /**
     * Registers the three tags for one data source; the shadow returns them only for a retriever
     * set to an equal source.
     */
    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void theFileTasksReadArtistAlbumAndYear() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone1.wav");
        tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                "Asset Artist", "Asset Album", "2001");
        // No server is started for these URLs; the results come only from what tag and
        // addException registered for each source.
        String url = "http://127.0.0.1:8765/files/song.mp3";
        tag(DataSource.toDataSource(url, new HashMap<>()), "Remote Artist", "Remote Album", "2019");
        String broken = "http://127.0.0.1:8765/files/broken.mp3";
        // Setting a retriever to this source throws, and the test expects that task to report
        // null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<>()), new IllegalArgumentException());
        List<MediaInfo> infos = new ArrayList<>();

        // The indexes used below assume the results arrive in the order the tasks were started.
        new AssetInfoTask(infos::add).execute(asset);
        new RemoteMetadataTask(infos::add).execute(url);
        new RemoteMetadataTask(infos::add).execute("http://127.0.0.1:8765/files/untagged.mp3");
        new RemoteMetadataTask(infos::add).execute(broken);
        system.until(() -> infos.size() == 4, 10000);

        assertEquals(List.of("Asset Artist", "Asset Album", "2001"),
                List.of(infos.get(0).artist, infos.get(0).album, infos.get(0).year));
        assertEquals(List.of("Remote Artist", "Remote Album", "2019"),
                List.of(infos.get(1).artist, infos.get(1).album, infos.get(1).year));
        // An untagged file reads with no tags; one that can't be read gives null.
        assertNull(infos.get(2).title);
        assertNull(infos.get(3));
    }
}
