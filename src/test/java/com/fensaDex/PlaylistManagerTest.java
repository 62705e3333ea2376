/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL checks against each of the four PlaylistManager
 * services, each row naming the class, its action prefix and its static setter and getter of the
 * current playlist. Commands are intents named prefix + "action." + job with FILENAME list.json;
 * run starts them all and then has SystemPart deliver them. A receiver reduces each prefix +
 * "broadcast." action and its STATUS extra to strings such as "PLAYLIST_NOT_LOADED:STALE", and
 * savedStatus reads the STATUS the manager keeps in shared preferences. setUp builds the
 * Audio605352 list and clears the current playlist, which is static per manager class and would
 * otherwise carry over between tests.
 */
package com.fensaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fensaDex.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LOAD, EXPAND, SAVE and CANCEL of each of the four playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix of the managers' extras; FILENAME, STATUS, MAX_AGE_MILLISECS and the resource-id
     * keys are appended to it.
     */
    private static final String EXTRA = "com.fensaDex.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // One row per manager; the runner constructs the test once per row and names it by the
        // row's first element.
        return Arrays.asList(
                row(Audio604291_PlaylistManager.class, Audio604291_PlaylistManager.getActionPrefix(),
                        Audio604291_PlaylistManager::setCurrentPlaylist, Audio604291_PlaylistManager::getCurrentPlaylist),
                row(Audio605351_PlaylistManager.class, Audio605351_PlaylistManager.getActionPrefix(),
                        Audio605351_PlaylistManager::setCurrentPlaylist, Audio605351_PlaylistManager::getCurrentPlaylist),
                row(Audio605352_PlaylistManager.class, Audio605352_PlaylistManager.getActionPrefix(),
                        Audio605352_PlaylistManager::setCurrentPlaylist, Audio605352_PlaylistManager::getCurrentPlaylist),
                row(Audio605353_PlaylistManager.class, Audio605353_PlaylistManager.getActionPrefix(),
                        Audio605353_PlaylistManager::setCurrentPlaylist, Audio605353_PlaylistManager::getCurrentPlaylist));
    }

    private static Object[] row(Class<? extends Service> cls, String prefix, Consumer<Playlist> set, Supplier<Playlist> get) {
        // Element order must match the constructor's parameters: display name, class, prefix,
        // setter, getter.
        return new Object[] {cls.getSimpleName(), cls, prefix, set, get};
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemPart system = new SystemPart();
    /** "PLAYLIST_LOADED", "ERROR:CANCELLED_EXPANDING" ... in the order sent. */
    private final List<String> sent = new ArrayList<>();
    private final Class<? extends Service> manager;
    private final String prefix;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private Playlist playlist;

    /**
     * name only labels the run and isn't kept.
     */
    public PlaylistManagerTest(String name, Class<? extends Service> manager, String prefix,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        this.manager = manager;
        this.prefix = prefix;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Action prefix + "broadcast.ERROR" with STATUS CANCELLED_LOADING becomes
                // ERROR:CANCELLED_LOADING; a broadcast with no STATUS keeps just its action name.
                sent.add(intent.getAction().substring((prefix + "broadcast.").length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).addTracksFromResources(app,
                R.array.Audio605352_track_files, R.array.Audio605352_track_titles,
                R.array.Audio605352_track_descriptions, R.array.Audio605352_track_types);
        expander.playlistKey = "Audio605352/playlist_2";
        expander.ownerClassName = "com.fensaDex.Audio605352";
        playlist = expander.build();
        // The current playlist is reset so each test starts without one.
        setCurrent.accept(null);
    }

    private Intent intent(String action) {
        // Every command names list.json, the file save() writes into the app's files directory.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", "list.json");
    }

    private void run(Intent... intents) {
        for (Intent intent : intents) {
            app.startService(intent);
        }
        system.deliverStarted();
    }

    private String savedStatus() {
        // The preferences file is the prefix minus its last character; a prefix "x.y." gives the
        // file "x.y".
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void save() throws Exception {
        new Playlist.PlaylistLoader(playlist).save(app, "list.json");
    }

    @Test
    public void loadOfAFreshFile() throws Exception {
        save();
        run(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent);
        assertEquals("FRESH", savedStatus());
        // The loaded list is installed as the manager's current playlist with the saved id and
        // size.
        assertEquals(playlist.playlistId, getCurrent.get().playlistId);
        assertEquals(playlist.size(), getCurrent.get().size());
    }

    @Test
    public void loadOfAStaleFile() throws Exception {
        save();
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE passed below, so the manager
        // must call it STALE.
        Thread.sleep(5);
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), sent);
        assertEquals("STALE", savedStatus());
    }

    @Test
    public void loadOfAMissingFile() {
        // No save() first, so list.json doesn't exist.
        run(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), sent);
        assertEquals("NOT_FOUND", savedStatus());
    }

    @Test
    public void expandReadsTheFeedThenSaves() throws Exception {
        Files.write(new File(folder.getRoot(), "a.wav").toPath(), new byte[] {1});
        Files.write(new File(folder.getRoot(), "b.mp3").toPath(), new byte[] {2});
        // Port 8765 is fixed since the Audio605352 arrays point at localhost:8765, as the expected
        // uri below shows.
        StubServer server = StubServer.start(8765, folder.getRoot());
        // A stopped player holding the list takes the expanded one.
        AudioService player = system.service(AudioService.class);
        // The player holds the same list that becomes the manager's current one.
        player.setPlaylist(playlist);
        try {
            setCurrent.accept(playlist);
            run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio605352_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio605352_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio605352_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio605352_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        } finally {
            // Stopped in finally so a failed run still frees port 8765 for the next test.
            server.stop();
        }
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        assertEquals("SAVED", savedStatus());
        Playlist expanded = getCurrent.get();
        // The expanded list has four items, the player's list grows to match, and item 2 is b.mp3
        // from the served folder.
        assertEquals(4, expanded.size());
        assertEquals(4, player.getPlaylist().size());
        assertEquals("http://localhost:8765/files/b.mp3", expanded.getItem(2).uri);
        assertEquals("com.fensaDex.Audio605352", expanded.ownerClassName);
        // SAVE_AFTER_EXPANDING wrote the expanded list to list.json.
        assertTrue(new File(app.getFilesDir(), "list.json").exists());
    }

    @Test
    public void saveWritesTheCurrentList() {
        setCurrent.accept(playlist);
        run(intent("SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), sent);
        assertEquals("SAVED", savedStatus());
        assertTrue(new File(app.getFilesDir(), "list.json").exists());
    }

    @Test
    public void cancelReportsEachCancelledJobOnce() throws Exception {
        save();
        setCurrent.accept(playlist);
        // CANCEL is delivered before LOAD and EXPAND; each of those two then reports its own
        // cancel error once.
        run(intent("CANCEL"), intent("LOAD"), intent("EXPAND"));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), sent);
        // The stored status is the latest one reported, and the current playlist is left as it
        // was.
        assertEquals("CANCELLED_EXPANDING", savedStatus());
        assertEquals(playlist, getCurrent.get());
    }
}
