/*
 * Runs each playlist screen, Audio604291, Audio605351, Audio605352 and Audio605353, through its
 * user-facing jobs, with AudioService and AudioCacheService created through SystemPart and a
 * StubServer serving src/main/assets/audio on port 8765. launch starts the server, makes every
 * media source last DURATION ms, sets up the player and cache so the screen's binds reach them,
 * then builds the activity and waits until its RecyclerView has rows and the player has a
 * playlist. Helpers act as a user would, with row taps, button clicks, options-menu items and
 * long-press context entries chosen by group id, and let posted work run before the assertions.
 * Results are read from views, dialogs, toasts, shared preferences, started intents and the
 * services' own state.
 */
package com.fensaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fensaDex.stubs.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of the playlist screens, run from the launcher activity with the real services and the
 * stub server (on the port the shipped track arrays use).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio604291"}, {"Audio605351"}, {"Audio605352"}, {"Audio605353"}});
    }

    /**
     * Length of every track in ms; 60 000 ms shows as a total time of 1:00.
     */
    private static final int DURATION = 60000;
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private SystemPart system;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void launch() throws Exception {
        // The path is relative, so the tests must run with the module directory as working
        // directory.
        server = StubServer.start(8765, new File("src/main/assets/audio"));
        // Every media source reports DURATION ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        system = new SystemPart();
        player = system.bindable(AudioService.class);
        // bindable() makes the player every bind's default; the cache answers its own START bind.
        cache = system.service(AudioCacheService.class);
        // Only a bind whose intent has action ACTION_START and the AudioCacheService component
        // gets the cache's binder; every other bind gets the player.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        start(new Intent());
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // The screen class comes from the parameter, so Audio605351 builds
        // com.fensaDex.Audio605351; setup() takes it to a resumed, visible state.
        controller = Robolectric.buildActivity(Class.forName("com.fensaDex." + name).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // Up to 10 000 ms for the list to fill and the player to receive a playlist.
        system.until(() -> rows() > 0 && player.getPlaylist() != null, 10000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private RecyclerView list() {
        // The playlist's RecyclerView in the current activity, which changes after each recreate.
        return activity.findViewById(R.id.recycler);
    }

    private int rows() {
        // Zero while no adapter is set yet, so rows() can be polled before the list is ready.
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    private AudioItem item(int position) {
        // The adapter is cast to PlaylistAdapter to read the AudioItem at a position.
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private int find(Predicate<AudioItem> kind) {
        for (int i = 0; i < rows(); i++) {
            if (kind.test(item(i))) {
                return i;
            }
        }
        // Fails the test when no row is of the kind.
        throw new AssertionError("no such track");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Measuring and laying out the list at 480 x 4000 px creates the row's view holder;
        // findViewHolderForAdapterPosition returns null for positions not laid out.
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 4000);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // SystemPart.until gets a condition that is already true and a zero limit before the
        // caller's checks.
        system.until(() -> true, 0);
    }

    private void play(int position) {
        row(position).performClick();
        // Waits until the player plays and its current item matches the tapped row.
        system.until(() -> player.isPlaying() && item(position).matches(player.getCurrentItem()), 10000);
    }

    /** Long-presses the row and picks the context-menu entry of the group. */
    private void contextAction(int position, int group) {
        // The long press must be handled for the context menu to show.
        assertTrue(row(position).performLongClick());
        android.app.AlertDialog menuDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The context menu shows as an AlertDialog whose list entries are MenuItems; the first
        // entry with the group id is clicked.
        ListView entries = menuDialog.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getGroupId() == group) {
                shadowOf(menuDialog).clickOnItem(i);
                // The main looper is idled so the chosen action runs before returning.
                SystemPart.idleMain();
                return;
            }
        }
        throw new AssertionError("no context entry of group " + group);
    }

    private Menu optionsMenu() {
        // A PopupMenu supplies an empty Menu that the activity fills; both create and prepare run,
        // as before the framework shows the options menu.
        Menu menu = new PopupMenu(activity, list()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        // The item is looked up in a freshly built menu, so its state reflects the activity at
        // this moment.
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        system.until(() -> true, 0);
    }

    private String sharedText() {
        // Takes the next started activity, which must be an ACTION_SEND, and returns its
        // EXTRA_TEXT.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private TextView dialogText(int id) {
        // Looks the view up in the latest dialog, giving null while the dialog has no such view
        // yet.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private void waitForTrackInfo() {
        // The dialog must be showing and already hold its title view.
        system.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogText(R.id.title_text) != null, 10000);
    }

    /** The screen's track array of the kind (files, titles, descriptions, types). */
    private int array(String kind) {
        // Name Audio605352 and kind types resolve R.array.Audio605352_track_types by name;
        // getIdentifier gives 0 when no such array exists.
        return activity.getResources().getIdentifier(name + "_track_" + kind, "array", activity.getPackageName());
    }

    private String pref(String key) {
        // The screens keep shuffle and repeat choices in the com.fensaDex.AudioActivity
        // preferences under PLAYLIST_MODE and REPEAT_MODE.
        return app.getSharedPreferences("com.fensaDex.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void listsTheTracksOfItsArrays() {
        String[] titles = activity.getResources().getStringArray(array("titles"));
        String[] types = activity.getResources().getStringArray(array("types"));
        for (int i = 0; i < titles.length; i++) {
            // Podcast entries are left out; every other title in the array must appear in some
            // row.
            if (!types[i].equals("podcast")) {
                String title = titles[i];
                find(item -> title.equals(item.title));
            }
        }
        // Row 0's title view shows item 0's title.
        assertEquals(item(0).title, ((TextView) row(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tapPlaysWithTitleTimesAndSeekBar() {
        play(find(AudioItem::isAsset));
        // 2100 ms of main-looper time moves the current time to 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(player.getCurrentItem().title, text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar is enabled and its maximum is the track length in ms.
        assertEquals(DURATION, seekBar.getMax());
    }

    @Test
    public void pausesAndPlaysByButtons() {
        play(0);
        // After Pause the player is paused and the play button is visible; after Play the pause
        // button is.
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        system.until(() -> player.isPlaying(), 5000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        // With the current track repeated, Next still moves on and the end of a track repeats it.
        option(R.id.repeat_mode_single);
        // The first row plays with one-track repeat set.
        play(0);
        click(R.id.next);
        system.until(() -> player.isPlaying() && item(1).matches(player.getCurrentItem()), 5000);
        // Idling past DURATION ends track 1; with one-track repeat it starts over, so the position
        // comes back under half the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1000));
        system.until(() -> player.isPlaying() && player.getCurrentPosition() < DURATION / 2, 5000);
        assertTrue(item(1).matches(player.getCurrentItem()));
        // Previous moves from row 1 back to row 0.
        click(R.id.prev);
        system.until(() -> player.isPlaying() && item(0).matches(player.getCurrentItem()), 5000);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 30 000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        SystemPart.idleMain();
        // The player's POSITION_CHANGED moves the bar.
        assertEquals(30000, seekBar.getProgress());
        // 30 000 ms reads 0:30.
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAreKept() {
        // One tap turns shuffle on; the second of two taps on the repeat indicator reaches
        // ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Both choices are stored, and the repeat mode reaches the player.
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void shuffleAndRepeatByMenuAreKept() {
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        // The recreated activity's menu has both items checked, so the stored choices are read
        // back.
        controller.recreate();
        activity = controller.get();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndFromATrack() {
        int remote = find(AudioItem::isDownloadable);
        play(remote);
        option(R.id.share);
        // The shared text is listening_to with the track's title, a space, then its URI.
        assertEquals(activity.getString(R.string.listening_to, item(remote).title) + " " + item(remote).uri, sharedText());
        // The group 4 entry on an asset row also starts an ACTION_SEND, whose text differs by
        // screen.
        contextAction(find(AudioItem::isAsset), 4);
        assertEquals(name.equals("Audio604291") || name.equals("Audio605352") ? "Listening to Low Tone" : "Listening to High Tone", sharedText());
    }

    @Test
    public void refreshExpandsAnExpandableList() {
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Screens whose arrays aren't expandable have no refresh item.
        if (!Playlist.isExpandable(activity, array("types"), array("files"))) {
            assertNull(refresh);
            return;
        }
        activity.onOptionsItemSelected(refresh);
        // Refresh starts a PlaylistManager EXPAND; after it runs, a downloadable row must exist.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".PlaylistManager.action.EXPAND"));
        system.until(() -> true, 0);
        find(AudioItem::isDownloadable);
    }

    @Test
    public void stopsFromTheMenu() {
        play(0);
        option(R.id.stop);
        // Stop leaves the play button visible.
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        // With nothing played yet, the option toasts no_current_track.
        option(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() {
        int stream = find(item -> item.trackType.isLiveStream());
        contextAction(stream, 6);
        waitForTrackInfo();
        // For the live stream the title ends with tone1 and the shoutcast text includes
        // metadata_bitrate formatted with 128.
        assertTrue(dialogText(R.id.title_text).getText().toString().endsWith("tone1"));
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        int asset = find(AudioItem::isAsset);
        contextAction(asset, 6);
        waitForTrackInfo();
        assertEquals(item(asset).title, dialogText(R.id.title_text).getText().toString());
        assertEquals(item(asset).description, dialogText(R.id.description_text).getText().toString());
        // The artist view is GONE for an asset.
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        int remote = find(AudioItem::isDownloadable);
        // Tags are keyed by a DataSource of the row's URI with empty headers; the screen must ask
        // the retriever for the same source for them to be found.
        DataSource source = DataSource.toDataSource(item(remote).uri, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        contextAction(remote, 6);
        waitForTrackInfo();
        // Audio605351 and Audio605352 show the file's title tag, the other two the row's title.
        boolean tagTitle = name.equals("Audio605351") || name.equals("Audio605352");
        // Audio605351 and Audio605352 show the tag title, the others the row's title.
        assertEquals(tagTitle ? "Tagged Title" : item(remote).title, dialogText(R.id.title_text).getText().toString());
        assertEquals("The Testers", dialogText(R.id.artist_text).getText().toString());
        assertEquals("1999", dialogText(R.id.year_text).getText().toString());
    }

    @Test
    public void trackInfoFailuresAreReported() {
        // Dialog id 3 shown directly, with no item chosen, must end in a failure toast whose text
        // depends on the screen.
        activity.showDialog(3);
        system.until(() -> true, 0);
        boolean ownToasts = name.equals("Audio605351") || name.equals("Audio605352");
        assertEquals(activity.getString(ownToasts ? R.string.error_could_not_get_selected_item : R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        // Tags that can't be read: Audio605352 says so, the others show what the row knows.
        int remote = find(AudioItem::isDownloadable);
        // The retriever throws for this URI.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(remote).uri, new HashMap<>()), new IllegalArgumentException());
        contextAction(remote, 6);
        // Audio605352 toasts error_could_not_get_track_info; the other screens still show the
        // dialog with the row's title.
        if (name.equals("Audio605352")) {
            system.until(() -> activity.getString(R.string.error_could_not_get_track_info).equals(ShadowToast.getTextOfLatestToast()), 10000);
        } else {
            waitForTrackInfo();
            assertEquals(item(remote).title, dialogText(R.id.title_text).getText().toString());
        }
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid, which decides whether the screen may
        // write system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts with the settings permission refused, so the screen must ask for it first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        int asset = find(AudioItem::isAsset);
        contextAction(asset, 1);
        // The settings permission: its dialog leads to the system screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        SystemPart.idleMain();
        // The positive button starts the system screen for ACTION_MANAGE_WRITE_SETTINGS for a
        // result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result arrives, so the screen finds the permission and goes
        // on to ask for storage.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers the storage request as granted, after which the ringtone set by the group 1
        // entry appears.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        system.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null, 10000);
        // The entries of groups 2 and 3 must then set the notification and alarm defaults.
        contextAction(asset, 2);
        contextAction(asset, 3);
        system.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null, 10000);
    }

    @Test
    public void downloadsResetsAndDeletesThroughTheBoundCache() {
        int asset = find(AudioItem::isAsset);
        // An asset plays first, so a now-playing notification exists during the download.
        play(asset);
        int remote = find(AudioItem::isDownloadable);
        String uri = item(remote).uri;
        contextAction(remote, 12);
        // Waits for the cache to report the remote URI cached, then lets the remaining work run.
        system.until(() -> cache.isCached(uri), 10000);
        system.until(() -> true, 0);
        assertTrue(new File(cache.getPath(uri)).exists());
        // The cache's save leaves the now-playing notification showing the track.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 must still carry the asset's title.
        assertEquals(item(asset).title, shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // Another track's reset clears its cache priority.
        cache.setPriority(uri, 5);
        // The group 18 entry brings the priority of 5 back to 0.
        contextAction(remote, 18);
        assertEquals(0, cache.getItem(uri).priority);
        // The group 19 entry removes the file from the cache.
        contextAction(remote, 19);
        system.until(() -> !cache.isCached(uri), 10000);
    }

    @Test
    public void downloadAndPlayPlaysOnceCached() {
        int remote = find(AudioItem::isDownloadable);
        // The group 11 entry downloads the remote track and plays it once it is cached.
        contextAction(remote, 11);
        system.until(() -> player.isPlaying() && item(remote).matches(player.getCurrentItem()), 10000);
        assertTrue(cache.isCached(item(remote).uri));
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        int remote = find(AudioItem::isDownloadable);
        String uri = item(remote).uri;
        contextAction(remote, 12);
        contextAction(remote, 13);
        // Both requests reach the downloader before its worker takes the first, as on a device.
        FileDownloader downloader = system.service(FileDownloader.class);
        // The two started intents come out in order: the download request, then the cancel.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // Passed in with start ids 1 and 2 so the downloader holds both before its work begins.
        downloader.onStartCommand(download, 0, 1);
        downloader.onStartCommand(cancel, 0, 2);
        // The cancelled item ends as CANCELLED and isn't cached.
        system.until(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED, 10000);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void streamsPausesRewindsAndStopsTheCurrentTrack() {
        int remote = find(AudioItem::isDownloadable);
        contextAction(remote, 14);
        system.until(() -> player.isPlaying() && item(remote).matches(player.getCurrentItem()), 10000);
        // Seeks to 20 000 ms so the group 18 entry below can be seen bringing the bar back to 0.
        player.seekTo(20000);
        contextAction(remote, 16);
        // The group 16 entry pauses and the group 17 entry stops the current track.
        system.until(player::isPaused, 5000);
        contextAction(remote, 18);
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        contextAction(remote, 17);
        system.until(player::isStopped, 5000);
    }

    @Test
    public void stopUnbindsServicesThatDisconnectedAndStartBindsThemAgain() {
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Each bound connection is told its service disconnected before the screen stops.
            connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
        }
        controller.pause().stop();
        // After stop nothing stays bound; after restart there are two connections again.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.restart();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void recreationWhileAnAssetsInfoIsFetchedShowsTheList() {
        // The fetch stays pending, and the new screen starts it again before its list is back. On a
        // device the player's connection comes after that too; here it doesn't come.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With an executor that drops every task, the info fetch started here never runs.
        contextAction(find(AudioItem::isAsset), 6);
        // The recreated screen can't bind the player.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        controller.recreate();
        activity = controller.get();
        // The system shows the managed progress dialog again (Robolectric leaves that out).
        activity.showDialog(3);
        // The list must still fill without the fetch or the player's connection.
        system.until(() -> rows() > 0, 10000);
    }

    @Test
    public void keepsTrackInfoAndTitleAcrossRecreation() {
        int asset = find(AudioItem::isAsset);
        play(asset);
        contextAction(asset, 6);
        waitForTrackInfo();
        controller.recreate();
        activity = controller.get();
        system.until(() -> rows() > 0, 10000);
        // After recreation the info dialog is still showing with the asset's title, the screen
        // shows the track title and playback goes on.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(item(asset).title, dialogText(R.id.title_text).getText().toString());
        assertEquals(item(asset).title, text(R.id.track_title));
        assertTrue(player.isPlaying());
    }

    @Test
    public void autoPlayTrackPlaysThatTrack() throws Exception {
        // AutoPlayTrack 1 in the launch intent makes the new screen play row 1.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        system.until(() -> player.isPlaying() && item(1).matches(player.getCurrentItem()), 10000);
    }
}
