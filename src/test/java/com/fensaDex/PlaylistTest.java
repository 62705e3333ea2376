/*
 * Tests Playlist and its nested PlaylistExpander and PlaylistLoader: building from resource arrays
 * or plain string arrays, moving through tracks under each repeat and shuffle mode, saving to and
 * loading from a JSON file in the app's files directory, and expanding podcast and stream entries
 * fetched from a StubServer. Most lists come from list(size), whose tracks are all assets named
 * 0.mp3, 1.mp3 and so on.
 */
package com.fensaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fensaDex.stubs.StubServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist.PlaylistExpander expand(String[] files, String... types) {
        // The same array serves as files, titles and descriptions, so each track's title equals
        // its file string.
        return new Playlist.PlaylistExpander("Test/playlist", "Test").expand(files, files, files, types);
    }

    private static Playlist list(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            // Size 3 gives files 0.mp3, 1.mp3 and 2.mp3, all of type asset.
            files[i] = i + ".mp3";
            types[i] = "asset";
        }
        return expand(files, types).build();
    }

    @Test
    public void buildsItemsFromShippedArrays() {
        Playlist playlist = new Playlist.PlaylistExpander(context).addTracksFromResources(context, R.array.Audio604291_track_files,
                R.array.Audio604291_track_titles, R.array.Audio604291_track_descriptions, R.array.Audio604291_track_types).build();
        // The Audio604291 arrays give three tracks: an asset, a downloadable web file, and a live
        // stream that isn't downloadable; a new list starts at index 0.
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).isWebUrl());
        assertTrue(playlist.getItem(1).isDownloadable() && playlist.getItem(1).isWebUrl());
        assertTrue(playlist.getItem(2).trackType.isLiveStream() && !playlist.getItem(2).isDownloadable());
        assertEquals(0, playlist.getCurrentIndex());
        // isExpandable is false for the Audio604291 arrays and true for the Audio605352 ones.
        assertFalse(Playlist.isExpandable(context, R.array.Audio604291_track_types, R.array.Audio604291_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio605352_track_types, R.array.Audio605352_track_files));
    }

    @Test
    public void sequentialOrderFollowsRepeatMode() {
        Playlist playlist = list(3);
        playlist.setCurrentIndex(2);
        // Before any repeat mode is set, a MANUAL Next at the last index returns false and stays
        // put.
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 when the track ends.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Under ALL_TRACKS, Next from 2 wraps to 0 and Previous from 0 wraps back to 2.
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // Under OFF, Previous at index 0 stays at 0.
        playlist.moveToPrevious();
        assertEquals(0, playlist.getCurrentIndex());
        // The user's Next leaves the repeated track.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A MANUAL Next under ONE_TRACK still moves from 0 to 1.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrent() {
        Playlist playlist = list(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffles with index 5 current; the loop then checks that each Next gives an unseen index
        // until moveToNext returns false, which must cover all 8.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, played.size());
        assertFalse(list(8).sharesOrderWith(playlist));
    }

    @Test
    public void savedListLoadsBack() throws IOException {
        Playlist playlist = list(3);
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(playlist).save(context, "test.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        Playlist loaded = loader.getPlaylist(context);
        // savedAtMillis is within a minute of now.
        assertTrue(System.currentTimeMillis() - loader.savedAtMillis < 60000);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(3, loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        // Loaded and original lists are separate objects, compared by isSamePlaylist and matches.
        assertTrue(loaded.getItem(2).matches(playlist.getItem(2)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void missingOrBadFileFailsToLoad() throws IOException {
        try {
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Truncated JSON: the file exists, so load must throw an IOException other than
        // FileNotFoundException and mark the loader failed; FileNotFoundException is caught first
        // because it is a subclass of IOException.
        Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "{\"items\": 3".getBytes());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void expandsFeedsAndFailsOnBadOnes() throws IOException {
        File folder = temp.newFolder();
        Files.write(new File(folder, "one.mp3").toPath(), new byte[100]);
        Files.write(new File(folder, "two.ogg").toPath(), new byte[200]);
        // bad.html holds an item element that is never closed.
        Files.write(new File(folder, "bad.html").toPath(), "<rss><channel><item></channel></rss>".getBytes());
        StubServer server = StubServer.start(0, folder);
        try {
            String base = "http://localhost:" + server.port();
            // The podcast entry expands into the two audio files written above and the stream
            // entry into one live-stream item, three in all.
            Playlist playlist = expand(new String[] {base + "/podcast.xml", base + "/stream"}, "podcast", "stream").build();
            assertEquals(3, playlist.size());
            assertEquals("one", playlist.getItem(0).title);
            assertEquals(base + "/files/two.ogg", playlist.getItem(1).uri);
            assertTrue(playlist.getItem(1).isDownloadable());
            assertTrue(playlist.getItem(2).trackType.isLiveStream());

            Playlist.PlaylistExpander missing = expand(new String[] {base + "/missing.xml"}, "podcast");
            // A feed that can't be fetched makes build return null and leaves the expander neither
            // cancelled nor running.
            assertNull(missing.build());
            assertFalse(missing.isCancelled() || missing.isRunning());
            // A feed that isn't well-formed gives null as well.
            assertNull(expand(new String[] {base + "/files/bad.html"}, "podcast").build());
        } finally {
            server.stop();
        }
    }
}
