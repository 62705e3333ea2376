/*
 * Drives AudioService under Robolectric with the Audio605351 track arrays built into a Playlist,
 * every media source reporting a 1000 ms duration. A local receiver turns each player broadcast
 * into a short string such as "STATE_CHANGED:Playing" in the sent list, and tests compare that
 * list with the order they expect. command starts the service with an action and a TRACK_INDEX
 * extra and has SystemPart deliver the started intent at once; playToEnd idles the main looper
 * past a track's end so completion and repeat handling run. The last test gives the service no
 * playlist and lets it load one through a PendingIntent.
 */
package com.fensaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String TRACK_INDEX = "com.fensaDex.extra.TRACK_INDEX";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemPart system = new SystemPart();
    /** "STATE_CHANGED:Playing", "TRACK_CHANGED", "ERROR:message" ... in the order sent. */
    private final List<String> sent = new ArrayList<>();
    /**
     * Created in setUp by bindable(); each test hands it the playlist itself.
     */
    private AudioService service;
    /** Audio605351's list: two assets, a remote file, a live stream; tracks last 1 s. */
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives every source 1000 ms of audio and no preparation delay, which
        // the 1100 ms of playToEnd relies on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.fensaDex.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One extra per broadcast is recorded, tried in the order STATE, NOW_PLAYING_TEXT,
                // ERROR_MESSAGE; the first non-null one wins.
                String extra = intent.getStringExtra("com.fensaDex.extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra("com.fensaDex.extra.NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra("com.fensaDex.extra.ERROR_MESSAGE");
                }
                // Action com.fensaDex.broadcast.STATE_CHANGED with STATE Playing is stored as
                // STATE_CHANGED:Playing; TRACK_CHANGED with none of the extras stays bare.
                sent.add(intent.getAction().substring("com.fensaDex.broadcast.".length()) + (extra != null ? ":" + extra : ""));
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).addTracksFromResources(app,
                R.array.Audio605351_track_files, R.array.Audio605351_track_titles,
                R.array.Audio605351_track_descriptions, R.array.Audio605351_track_types);
        // Set before build(); the notification test expects ownerClassName as the screen its
        // content intent opens.
        expander.playlistKey = "Audio605351/playlist_1";
        expander.ownerClassName = "com.fensaDex.Audio605351";
        playlist = expander.build();
        service = system.bindable(AudioService.class);
    }

    private void command(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(TRACK_INDEX, index));
        // Delivering the started intent here lets assertions right after command see its effect.
        system.deliverStarted();
    }

    private String title(int index) {
        return playlist.getItem(index).title;
    }

    /** Lets the current track play to its end. */
    private void playToEnd() {
        // 1100 ms is 100 ms past the 1000 ms duration set in setUp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playingATrackMovesThroughTheStatesAndOpensItsScreenFromTheNotification() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);

        // Preparing comes first, then TRACK_CHANGED, the track's title as now-playing text, then
        // Playing.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:" + title(0),
                "STATE_CHANGED:Playing"), sent);
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals(title(0), service.getNowPlayingText());
        // Unwraps the foreground notification's content PendingIntent into the Intent it would
        // start.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.fensaDex.Audio605351", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        command(service.getPauseAction(), 0);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        command(service.getPlayAction(), 0);
        // Play after Pause resumes, and its last broadcast is Playing.
        assertEquals("STATE_CHANGED:Playing", sent.get(sent.size() - 1));

        command(service.getStopAction(), 0);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // After Stop the text falls back to R.string.no_track and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 1);
        // Next from index 1 lands on index 2, which the service reports as streaming.
        command(service.getNextAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals(playlist.getItem(2), service.getCurrentItem());
        command(service.getPreviousAction(), 0);
        // Two Previous steps from index 2 return to 0; the now-playing text of track 0 is the
        // second-to-last broadcast.
        command(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("NOW_PLAYING_TEXT_CHANGED:" + title(0), sent.get(sent.size() - 2));
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of track 3 prepares the same index again, so Preparing is sent
        // twice in all.
        command(service.getPlayAction(), 3);
        playToEnd();
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(2, sent.stream().filter("STATE_CHANGED:Preparing"::equals).count());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of track 3 wraps to index 0 and playback goes on.
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of track 3 stops the player and the last broadcast is Stopped.
        command(service.getPlayAction(), 3);
        playToEnd();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("STATE_CHANGED:Stopped", sent.get(sent.size() - 1));
    }

    @Test
    public void aPlayerErrorStopsAndIsReported() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error is scheduled 500 ms in, inside the 1100 ms playToEnd idles, with what 1 and
        // extra 0.
        broken.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 2);
        playToEnd();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // The reported message is error_unable_to_play formatted with track 2's title.
        assertEquals("ERROR:" + app.getString(R.string.error_unable_to_play, title(2)), sent.get(sent.size() - 1));
    }

    @Test
    public void aPlayRequestForAnotherListLoadsItThenPlays() throws Exception {
        // Saves the list as saved.json; the play request below names its playlist id and carries
        // the load intent wrapped in a PendingIntent.
        new Playlist.PlaylistLoader(playlist).save(app, "saved.json");
        Intent load = Audio604291_PlaylistManager.createLoadIntent(app, "saved.json");
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(TRACK_INDEX, 1)
                .putExtra("com.fensaDex.extra.PLAYLIST_ID", playlist.playlistId)
                .putExtra("com.fensaDex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        // The service has to run the load intent and then play track 1, within 5000 ms.
        system.until(service::isPlaying, 5000);
        assertEquals(playlist.playlistId, service.getPlaylist().playlistId);
        assertEquals(title(1), service.getNowPlayingText());
    }
}
