/*
 * Shows a list of audio tracks with a compact player for them. Player buttons send play, pause,
 * stop, previous and next intents to a bound AudioService, and that service's local broadcasts
 * update the controls. The playlist is either built at once from the Audio605351 resource arrays
 * or, when those arrays need expansion, loaded or expanded by Audio605351_PlaylistManager, which
 * returns the result through its static current playlist plus a local broadcast. Shuffle and
 * repeat modes are stored in shared preferences and written into both this activity's playlist and
 * the service's copy. Services are bound and receivers registered in onStart and released in
 * onStop, while track-info and refresh-animation state travel across rotation in the instance
 * bundle.
 */
package com.fensaDex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity presents a list of the audio tracks.
 * <p>
 * The user chooses a track to play from this list and controls playback with
 * a simple audio player.
 * <p>
 * The user can also display more information about the selected track. This is
 * provided by a dialog which is launched from the long-press context menu
 * item [Track Info].
 */
public class Audio605351 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Lowercasing the literal gives "audio_event"; the result depends on no state.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean enabled = true;
    /**
     * One static helper is shared by every instance of this activity; isParentReachable asks it,
     * with the fixed style name "material", whether up-navigation to a parent screen is possible.
     */
    private static AndromoActivity.ParentNavigationHelper helper = new AndromoActivity.ParentNavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates come from the string-array resource activity_000_classes, read
        // again on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio605351_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Holds the last swatch color received in onToolbarSwatchReady; it stays 0 until a swatch
     * other than -1 arrives, and it is applied only to the background of the music_controls
     * layout.
     */
    private int toolbarBackgroundColor;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Both arguments use -1 for "no color available": a -1 swatch leaves the controls' background
     * as it was, and a -1 title color makes applyToolbarColors fall back to the text colors of the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarBackgroundColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Computes normalColor and accentColor, then tints the player controls: play, pause, previous,
     * next, the title and both time labels get normalColor, while the shuffle and repeat
     * indicators get accentColor. When titleTextColor is -1 and the theme attribute resolves to 0,
     * normalColor keeps its previous value, which starts as the field default. Each view is looked
     * up by id and skipped when absent, so the method also runs safely before the music controls
     * are inflated.
     */
    private void applyToolbarColors(int titleTextColor) {
        // -1 means: take the colors from the toolbar theme
        if (titleTextColor == -1) {
            int styleColorThemeRes = ThemeUtils.getAttributeResourceId(
                    this, R.attr.toolbar_theme);
            if (styleColorThemeRes != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.resolveTheme(this, styleColorThemeRes)
                );
            }
        }
        else {
            normalColor = titleTextColor;
        }
        // accentColor starts equal to normalColor, so without a toolbar theme both groups of
        // controls end up with the same tint; with a theme, the secondary text color is used, with
        // normalColor passed as the second argument of that lookup.
        accentColor = normalColor;
        int styleColorThemeRes = ThemeUtils.getAttributeResourceId(
                this, R.attr.toolbar_theme
        );
        if (styleColorThemeRes != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.resolveTheme(this, styleColorThemeRes), normalColor
            );
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the accent tint here; updateShuffleIndicator and
        // updateRepeatIndicator later switch an active mode to normalColor.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * -1 means the app name index has not been looked up yet; onCreate fills it once from
     * AccentHelper, and both share paths pass it to AccentHelper.getAppName for their fallback
     * text.
     */
    int appNameIndex = -1;

    /**
     * Context menu group that is waiting for a permission (1 ringtone, 2 notification sound, 3
     * alarm sound), or -1 when nothing is pending. It is set before any permission prompt and
     * cleared once the prompt is declined, cancelled or answered, so that onActivityResult can
     * resume the request after the system settings screen.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track the pending request applies to, -1 when none; it is set and
     * cleared together with pendingPermissionRequest.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Created lazily in showToast and reused afterwards, so a new message replaces the text of the
     * toast object instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Default tints for the player controls, used until applyToolbarColors computes values from
     * the toolbar theme or swatch.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set as soon as
     * bindService is called. onStart binds only when neither flag is set, and onStop unbinds when
     * either is set, so a connection that is still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context items and the toolbar
     * share action; all start enabled, and nothing in this class assigns them again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinking elapsed-time label; each blinkTimer tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * True when the track arrays need expansion by the playlist manager. It decides whether
     * onRestart reloads or re-expands and whether onStop saves the playlist, and it is carried
     * through rotation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or service connection starts track 0 if the service is
     * idle or on another playlist. onCreate resets it to false, and both consumers clear it after
     * use.
     */
    private boolean autoPlayPending;
    /**
     * Set while the system retains a non-configuration instance for a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Created with the default constructor while the activity is being constructed on the main
     * thread, so posts from background metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * This is the refresh option menu item, or null if the menu does not show it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh animation was requested before the options menu created
     * refreshMenuItem; onCreateOptionsMenu then starts the animation. It is saved in the bundle,
     * so an expansion that is still running keeps its animation after rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; every assignment in this class
     * makes it true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it;
     * onPrepareDialog fills the dialog only while it is set, and onSaveInstanceState reads the
     * dialog's scroll offset only then.
     */
    boolean showingTrackInfo;

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private AudioService audioService;
    /**
     * Item whose info is being fetched, or null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running stream-metadata, asset-tag or remote-tag task, or null. The progress dialog's
     * cancel and onDestroy cancel it, and the completion paths clear it.
     */
    TrackInfoTask metadataTask;
    // page returned instead of metadata by a server; the same stream is not queried again
    volatile String lastBadHtml;
    /**
     * The playlist shown in the list. It can be replaced by the service's copy in
     * onServiceConnected, or by a newly loaded or expanded playlist from the manager's broadcast.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved in
     * the bundle and reapplied on restore, and refreshPlaybackUi compares it with the no_track
     * string to decide whether to overwrite it.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private View trackInfoView;

    /**
     * Contents of the track info dialog. The metadata callbacks fill them before DIALOG_TRACK_INFO
     * is shown, and they are saved in the bundle so the dialog can be rebuilt after rotation;
     * empty or null sections are hidden by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * At most one cache status task is kept here: startCacheStatusTask cancels the previous one,
     * and onStop cancels and drops it.
     */
    private CacheStatusTask cacheStatusTask;
    private PlaylistLoader pendingLoad;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Display rotation captured at creation; -1 until onCreate reads it.
     */
    private int lastRotation = -1;

    /**
     * Each tick shows or hides the elapsed-time label according to blinkVisible and then flips it.
     * The timer is started when the service is paused on this playlist, and stopBlink ends it with
     * the label left visible. Example: blinkVisible is false on the first tick, so the label is
     * hidden and the next tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // index of the track to start playing, or -1 for none
    private int autoPlayTrackIndex = -1;

    /**
     * Reads the service position and shows it on the seek bar and label ("0:00" when the service
     * reports -1 for an unknown position), then reposts itself after 1000 ms only while the
     * service is playing. The chain therefore ends by itself on pause or stop, and also once
     * onStop sets seekBar to null or onDestroy drops the service reference.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update progress every second while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched first because onStart registers every receiver
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio605351_activity_title);

        // The player controls come from a ViewStub: the music_controls layout is inflated in its
        // place, and an inflated id of NO_ID lets the inflated root keep the id from its own
        // layout. If inflation yields nothing, the stub is hidden.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility; the other controls only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // All six controls send their clicks to onClick, which tells them apart by view id.
        ImageButton imageButton = ((ImageButton) findViewById(R.id.prev));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = ((ImageButton) findViewById(R.id.next));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since recyclerView is used without a null check
        // here and in several other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = AccentHelper.getAppNameIndex(this);
        }

        // true if track info is shown or being fetched
        boolean trackInfoPending;
        // The bundle is restored before the playlist decision below because showingTrackInfo and
        // the returned flag choose the maximum playlist age passed to loadPlaylist.
        if (savedInstanceState != null) {
            trackInfoPending = restoreStateFromBundle(savedInstanceState);
        } else {
            trackInfoPending = false;
        }

        // An "AutoPlayTrack" extra of 2, for example, asks for the third track to start once both
        // the playlist and the service are available; a missing extra leaves -1, and nothing
        // autoplays from it.
        Intent newIntent = getIntent();
        if (newIntent != null) {
            autoPlayTrackIndex = newIntent.getIntExtra("AutoPlayTrack", -1);
            newIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the playlist manager is loading or expanding, its broadcast delivers the playlist;
        // otherwise this creation builds or loads it.
        if (!Audio605351_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether expansion is needed is decided from the track types and track files arrays;
            // the answer also decides whether the refresh item appears in the menu.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio605351_track_types,
                    R.array.Audio605351_track_files
            );
            if (playlistExpandable) {
                // the playlist has to be expanded; a saved copy younger than a day is reused
                needRefreshAction = true;
                // While the track info dialog is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the four track
                // arrays, under the same key "Audio605351/playlist_1" that expandPlaylist uses and
                // with the saved shuffle and repeat modes, and is shown at once without the
                // playlist manager.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio605351/playlist_1";
                Playlist.PlaylistExpander builder = expander.addTracksFromResources(
                        this,
                        R.array.Audio605351_track_files,
                        R.array.Audio605351_track_titles,
                        R.array.Audio605351_track_descriptions,
                        R.array.Audio605351_track_types
                );
                builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                // playlist and audioService are both still null in onCreate, so if no preferences
                // object were available the modes would come from the SEQUENTIAL and OFF defaults.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh creation computes the expandable flag itself,
            // whereas a recreation after rotation already has it from restoreStateFromBundle; in
            // both cases the manager's broadcast delivers the playlist.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio605351_track_types,
                        R.array.Audio605351_track_files
                );
            }
            // If an expansion is running, the refresh animation is requested now; refreshMenuItem
            // is still null in a new instance, so startRefreshAnimation only sets
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio605351_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // we want the media volume buttons to control stream volume even when audio is not playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into contentAdLayout here and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // save the current display orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied once now; onToolbarSwatchReady applies them again when the base
        // activity reports a swatch.
        applyToolbarColors(-1);
    }

    /**
     * start or continue playing the indexed track in the playlist
     *
     * @param trackIndex 0 based index of track in playlist
     */
    private void playTrack(int trackIndex) {
        // The index is first marked current in the local playlist, then the item is taken from the
        // adapter, so nothing is sent when no adapter is set or the index yields no item. With a
        // service reference, the playlist is handed over, the start position is reset to 0 and
        // autoplay is turned off before the play intent carries the index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            sendIntent.putExtra("com.fensaDex.extra.TRACK_INDEX", trackIndex);
            startService(sendIntent);
            trackTitleView = null;
            // If the service is not yet bound, the same intent is used to bind and the method
            // returns; serviceBinding is set first so onStart does not bind a second time, and
            // onServiceConnected refreshes the UI once the connection exists.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(sendIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Shuffle and repeat modes live in this named preference file, whereas the list position uses
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fensaDex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, then to the local playlist, then to the indicator, and
     * stores its enum name under REPEAT_MODE with a synchronous commit. The options menu passes
     * null feedback, so it shows no toast; the repeat button passes a message, which is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Choosing SHUFFLE reorders the local playlist at once. The service's playlist gets the mode
     * as well, but it is shuffled a second time only when it does not share its order with the
     * local playlist or no local playlist exists. The mode is then shown on the indicator and
     * stored under PLAYLIST_MODE, like the repeat mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * The saved preference comes first and the live state second. Because readSavedRepeatMode
     * falls back to the name "OFF" when nothing is stored, the playlist and service fallbacks are
     * reached only when the preferences object is null. A stored name that matches no RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Follows the same order for the shuffle mode: on a first run the default name "SEQUENTIAL" is
     * read and SEQUENTIAL is returned without consulting the playlist or the service.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = readSavedPlaylistMode();
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Returns null only when no preferences object is available.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to the top when none has been stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex; NO_POSITION, which the layout manager
     * reports when no row is fully visible, is saved as 0. With a playlist loaded, its player
     * state name and current index are written in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) i = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share item only when shareActionEnabled, and then forces it into the toolbar with
     * its icon. The refresh item is kept and remembered only when needRefreshAction is set;
     * otherwise it is removed and refreshMenuItem is cleared so the animation helpers ignore it.
     * An animation requested earlier, during onCreate or before rotation, starts here once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // only add Share action if our flag indicates that we should
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // save the menu item and possibly start animation so we can
            // replay the correct state after rotation
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is passed on to the base activity's three-argument variant instead of the
        // standard super call.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * this gets called before the menu is displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current mode each time the menu opens: any
        // shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK
        // and ALL_TRACKS checks "off".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result is true when a case set handled or when the base class handles the item. The two
     * shuffle entries leave handled false, so after setting the mode they are also passed to the
     * base class. The repeat entries count as handled only when a playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // A manual refresh saves the scroll position first, so refreshAdapter can scroll back
            // to it when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // With a prepared service, the text is built from its now-playing text plus the URL of
            // a web item; without one, it describes the playlist's current track. Example: a
            // now-playing text of "Song A" for a web item gives the listening_to text for "Song
            // A", a space, and then the URL. When neither path produces text, the app name is
            // shared instead.
            case R.id.share:
                String shareString = "";
                String trackTitle;
                if (audioService != null && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))
                    ) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }
                    // The URI is added only for a web URL, so a local asset shares its text alone.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareString = describeTrack(
                                playlist.getCurrentItem()
                        );
                    }
                }
                // The fallback uses the app name from AccentHelper, with the index found in
                // onCreate.
                if (shareString.length() == 0) {
                    shareString = getString(
                            R.string.listening_to,
                            AccentHelper.getAppName(this, appNameIndex)
                    );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent to the service class only while a service reference exists; the item
            // counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass()
                            )
                    );
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * call this when activity (re)starts
     */
    @Override
    public void onStart() {
        // Binds the AudioService with the START action and player type 0 unless a binding exists
        // or is in progress, and binds the cache service when it is not bound. Each of the four
        // receivers is created and registered only while its field is null, and onStop sets the
        // fields back to null, so repeated starts do not register twice. The final
        // refreshPlaybackUi shows the idle state on a first start, because audioService is set
        // only later, in onServiceConnected.
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent(
                    "com.fensaDex.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            bindIntent.putExtra("com.fensaDex.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with the player.
        if (!audioCacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // create a BroadcastReceiver so we'll get events from the service for Ui updates
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fensaDex.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.fensaDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fensaDex.broadcast.POSITION_CHANGED");
            filter.addAction("com.fensaDex.broadcast.TRACK_CHANGED");
            filter.addAction("com.fensaDex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fensaDex.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.fensaDex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // All five playlist manager results go to PlaylistManagerReceiver, which ignores
        // PLAYLIST_SAVED.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fensaDex.Audio605351.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                    "com.fensaDex.Audio605351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                    "com.fensaDex.Audio605351.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                    "com.fensaDex.Audio605351.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                    "com.fensaDex.Audio605351.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded. EXPANDED expands again, SAVED reloads a copy up to
        // one day old, and other states change nothing.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus playlistStatus = Audio605351_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * save position in list
     */
    @Override
    public void onPause() {
        // The list position is saved on every pause, so it is stored before onStop and before the
        // manager can deliver a new playlist.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved through the manager unless the manager is already saving
        // or expanding. Then the cache task is cancelled, both services are unbound, every
        // receiver is unregistered and cleared, and the cached title and seek bar references are
        // dropped so the next start looks them up again; dropping seekBar also ends the
        // progressUpdater chain.
        if (playlistExpandable && !Audio605351_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // cleanup (unbind) from the service
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        audioCacheBound = false;
        // tidy up by un-registering BroadcastReceivers, if any
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled and pendingTrackInfoItem cleared, so a late live-stream
        // result finds no pending item and does not call onTrackInfoLoaded. The service reference
        // is dropped before the base teardown.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the base class returns the retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Before rotating, save various settings
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the pending info item, the last bad stream address, the dialog contents and scroll
        // offset, the refresh flags and the status text, under the keys restoreStateFromBundle
        // reads. The scroll offset is read from the live dialog only while it is showing;
        // otherwise TrackInfoScrollY is not written and restores as 0.
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable(
                    "GettingTrackInfo",
                    pendingTrackInfoItem
            );
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * @return true if the track info dialog was shown or its data was being fetched
     */
    private boolean restoreStateFromBundle(Bundle bundle) {
        // Returns true when the dialog was showing or an info fetch was pending, as in a rotation
        // during the progress dialog. Restoring the status text calls setTrackTitle, which also
        // writes it into the title view when the layout has one.
        showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
        boolean needMetadataDialog = showingTrackInfo;

        // check for pending info
        lastBadHtml = bundle.getString("LastBad7Html");
        pendingTrackInfoItem = bundle.getParcelable(
                "GettingTrackInfo"
        );
        if (pendingTrackInfoItem != null) {
            needMetadataDialog = true;
        }
        trackInfoTitle = bundle.getString("TrackInfoTitle");
        trackInfoAlbum = bundle.getString("TrackInfoAlbum");
        trackInfoArtist = bundle.getString("TrackInfoArtist");
        trackInfoYear = bundle.getString("TrackInfoYear");
        trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
        trackInfoDescription = bundle.getString("TrackInfoDescription");
        trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

        statusText = bundle.getString(
                "StatusText"
        );
        if (statusText != null) {
            setTrackTitle(statusText);
        }

        // restore the refresh button state appropriately
        startProgressWhenReady = bundle.getBoolean(
                "StartProgressWhenActionReady"
        );
        needRefreshAction = bundle.getBoolean(
                "NeedRefreshAction"
        );
        playlistExpandable = bundle.getBoolean(
                "PlaylistIsExpandable"
        );
        return needMetadataDialog;
    }

    /**
     * Send an expand request to the PlaylistManager.
     */
    private void expandPlaylist() {
        // The playlist built here carries the key, the saved modes and the owner class but no
        // tracks, and it is placed in the manager's static current playlist. The intent carries
        // the four track resource ids, the file name Audio605351_playlist.json and a request to
        // save after expanding. PlaylistManagerReceiver stops the animation started below on
        // PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        Intent expandIntent = new Intent(
                "com.fensaDex.Audio605351.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio605351_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio605351/playlist_1";
        expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio605351_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(
                "com.fensaDex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio605351_track_files
        );
        expandIntent.putExtra(
                "com.fensaDex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio605351_track_titles
        );
        expandIntent.putExtra(
                "com.fensaDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio605351_track_descriptions
        );
        expandIntent.putExtra(
                "com.fensaDex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio605351_track_types
        );
        expandIntent.putExtra(
                "com.fensaDex.PlaylistManager.extra.FILENAME",
                "Audio605351_playlist.json"
        );
        expandIntent.putExtra(
                "com.fensaDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * trigger reloading the RecyclerView
     */
    private void refreshAdapter() {
        // Creates the adapter on first use, with this activity as context, click listener and
        // context menu listener, and otherwise swaps the playlist into the existing adapter; the
        // saved scroll position is applied afterwards. Autoplay below runs only when both a
        // playlist and a service reference exist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio605351
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested index plays only when the service is stopped, or paused on a different
            // playlist, and the request is consumed either way. Example: with the service paused
            // on this same playlist, index 2 is dropped without playing, so the paused track is
            // not replaced.
            if (autoPlayTrackIndex >= 0) {
                boolean alreadyPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !alreadyPlaying)) {
                    // we are currently not playing, or we are playing a different playlist
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without an index or a pending autoplay, the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    // we are currently not playing, or we are playing a different playlist
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackItemClick(int positionInList) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, is ignored.
        if (positionInList < 0) {
            return;
        }
        playTrack(positionInList);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int positionInList) {
        // Each entry stores the operation in its group id and the track in its item id, the scheme
        // onContextItemSelected decodes. Only a valid index gets entries; the info entry (group 6)
        // also needs a non-null item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(positionInList)) {
            AudioItem item = playlist.getItem(positionInList);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        positionInList,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // we don't offer ringtones on platforms that lack a telephone
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1,
                        positionInList,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationMenuEnabled) {
                menu.add(2,
                        positionInList,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmMenuEnabled) {
                menu.add(3,
                        positionInList,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareMenuEnabled) {
                menu.add(
                        4,
                        positionInList,
                        0,
                        R.string.audio_context_menu_share
                );
            }
            // The cache actions: a remote file can be downloaded, and the playing track controlled.
            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                // Cache entries appear only for downloadable tracks that are not live streams: 11
                // download and play, 12 download, 13 cancel download, 14 stream and 19 delete,
                // plus 18 reset play count when the cache knows the track. That 18 is left out for
                // the playing track because the block below adds its own 18, so at most one such
                // entry appears.
                menu.add(11, positionInList, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, positionInList, 0, R.string.audio_context_menu_download);
                menu.add(13, positionInList, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, positionInList, 0, R.string.audio_context_menu_stream);
                menu.add(19, positionInList, 0, R.string.audio_context_menu_delete);
                if (audioCacheService != null && audioCacheService.hasItem(item.uri)
                        && !(isPlayingCurrentPlaylist() && playlist.isCurrentIndex(positionInList))) {
                    menu.add(18, positionInList, 0, R.string.audio_context_menu_reset_play_count);
                }
            }
            // When the service plays this playlist and the row is its current track, pause, stop
            // and reset play count are offered.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(positionInList)) {
                menu.add(16, positionInList, 0, R.string.audio_context_menu_pause);
                menu.add(17, positionInList, 0, R.string.audio_context_menu_stop);
                menu.add(18, positionInList, 0, R.string.audio_context_menu_reset_play_count);
            }
        }
    }

    /**
     * This handles context menu operations for the selected item.
     * The group id selects the operation, the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 goes to the base class. Every listed group returns true even when its
        // guard skipped the action, while unknown groups are passed to the base class.
        int i = item.getItemId();
        if (i != -1) {
            switch (item.getGroupId()) {
                // The info fetch starts indirectly: showDialog for the progress dialog runs
                // onPrepareDialog, which reads pendingTrackInfoItem and launches the task.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PLAYLIST_ITEM_PROGRESS);
                        }
                    }
                    break;
                // WRITE_SETTINGS is checked first; when it is missing, the system settings screen
                // is requested, and onActivityResult then continues with the storage permission
                // step in setRingtoneWithPermission.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, i);
                        } else {
                            requestWriteSettingsPermission(1, i);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, i);
                        } else {
                            requestWriteSettingsPermission(2, i);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, i);
                        } else {
                            requestWriteSettingsPermission(3, i);
                        }
                    }
                    break;
                // The share text comes from describeTrack; a missing playlist or item shows an
                // error toast and sends nothing.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(i);
                            if (audioItem != null) {
                                String shareString = describeTrack(audioItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(
                                            R.string.listening_to,
                                            AccentHelper.getAppName(this, appNameIndex)
                                    );
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    // download the track, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.trackType.isLiveStream()
                                ) {
                            // Each PendingIntent gets its own request code from IdGenerator, so a
                            // new request does not match and reuse an earlier PendingIntent built
                            // from an equal intent. The play intent names the track index, player
                            // type 0, the playlist id, the manager's action prefix and, when one
                            // is present, the track title.
                            int requestCode = IdGenerator.next();
                            Playlist downloadPlaylist = playlist;
                            String trackName = audioItem.title;
                            Intent serviceRequest = new Intent(
                                    "com.fensaDex.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            serviceRequest.putExtra(
                                    "com.fensaDex.extra.TRACK_INDEX",
                                    i
                            );
                            serviceRequest.putExtra(
                                    "com.fensaDex.extra.PLAYER_TYPE",
                                    0
                            );
                            if (downloadPlaylist != null) {
                                serviceRequest.putExtra(
                                        "com.fensaDex.extra.PLAYLIST_ID",
                                        downloadPlaylist.playlistId
                                );
                            }
                            serviceRequest.putExtra(
                                    "com.fensaDex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio605351_PlaylistManager.getActionPrefix()
                            );
                            if (trackName != null && !trackName.isEmpty()) {
                                serviceRequest.putExtra(
                                        "com.fensaDex.extra.TITLE",
                                        trackName
                                );
                            }
                            // The play request also carries a PendingIntent for the manager's load
                            // intent for Audio605351_playlist.json, the same file that
                            // loadPlaylist and savePlaylist use.
                            Intent playlistLoadIntent =
                                    Audio605351_PlaylistManager.createLoadIntent(
                                            this,
                                            "Audio605351_playlist.json"
                                    );
                            serviceRequest.putExtra(
                                    "com.fensaDex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            playlistLoadIntent,
                                            0
                                    )
                            );
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    serviceRequest,
                                    0
                            );
                            if (playPendingIntent != null) {
                                // With the cache service bound, the download is requested directly
                                // and the play PendingIntent is passed along; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the URI,
                                // autoplay true and the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(
                                            audioItem.uri, false, true, playPendingIntent
                                    );
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.fensaDex.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra(
                                            "com.fensaDex.extra.FROM_URI", audioItem.uri
                                    );
                                    downloadIntent.putExtra(
                                            "com.fensaDex.extra.AUTOPLAY", true
                                    );
                                    downloadIntent.putExtra(
                                            "com.fensaDex.extra.AUTOPLAY_INTENT", playPendingIntent
                                    );
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                           } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // download the track only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.trackType.isLiveStream()
                                ) {
                            // Download without autoplay: downloadIfNeeded on a bound service,
                            // otherwise a DOWNLOAD intent with autoplay false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfNeeded(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.fensaDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
                                );
                                downloadIntent.putExtra(
                                        "com.fensaDex.extra.FROM_URI", audioItem.uri
                                );
                                downloadIntent.putExtra(
                                        "com.fensaDex.extra.AUTOPLAY", false
                                );
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one, the selection does nothing.
                case 13:
                    // cancel a download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream (14) and group 15 both play the track through playTrack and do not touch
                // the cache.
                case 14:
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause, only if this track is the one being played
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(i)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        ));
                    }
                    break;
                case 17:
                    // stop, only if this track is the one being played
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(i)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        ));
                    }
                    break;
                // Resets the play count by setting the cache priority of the track's URI to 0; for
                // the track the service is playing, it also rewinds to position 0 first. The list
                // is redrawn only when something changed, which needs a service reference and
                // either the playing track or a bound cache service.
                case 18:
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(i)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(
                                        playlist.getItemUri(i), 0
                                );
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPriority(
                                    playlist.getItemUri(i), 0
                            );
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete uses the bound cache service, or a DELETE intent for the URI when the
                // service is not bound.
                case 19:
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.fensaDex.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                deleteIntent.putExtra(
                                        "com.fensaDex.extra.FROM_URI", audioItem.uri
                                );
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. When the permission is missing,
     * either a rationale dialog is shown, whose OK requests the permission with
     * pendingPermissionRequest as request code, or the permission is requested directly; the
     * answer arrives in onRequestPermissionsResult. When it is granted, the group maps to a
     * ringtone type (1 ringtone, 2 notification, 3 alarm) and the pending fields are cleared at
     * once.
     */
    private void setRingtoneWithPermission(int contextOption, int trackIndex) {
        pendingPermissionRequest = contextOption;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED
        ) {
            // explain why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // user approved - request the permission
                                ActivityCompat.requestPermissions(
                                        Audio605351.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionRequest
                                );
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;

                    }
                };
                showConfirmDialog(message, okListener, onCancelListener);
            } else {
                // The group id doubles as the request code. onRequestPermissionsResult maps 1, 2
                // and 3 back to a ringtone type and takes the track from pendingPermissionTrack.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextOption
                );
            }
        } else {
            // permission was previously granted - go ahead
            switch (contextOption) {
                case 1:
                    setAsRingtone(
                            trackIndex, RingtoneManager.TYPE_RINGTONE
                    );
                    break;
                case 2:
                    setAsRingtone(
                            trackIndex, RingtoneManager.TYPE_NOTIFICATION
                    );
                    break;
                case 3:
                    setAsRingtone(
                            trackIndex, RingtoneManager.TYPE_ALARM
                    );
                    break;
                default:
                    break;
            }
            // reset flags so we don't end up back here in a loop
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * helper for displaying confirmation dialogs
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener onCancelListener
    ) {
        // Both buttons call okListener, which tells them apart by its which argument:
        // BUTTON_POSITIVE proceeds, and the cancel button lands in the default branch, which
        // clears the pending request. A back press cancels the dialog and reaches
        // onCancelListener.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show()
        ;
    }

    /**
     * This method gets called as a result of requesting permissions.
     * @param requestCode   the context menu group that requested the permission
     * @param permissions   the requested permissions
     * @param grantResults  the status of each of the requested permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context groups from setRingtoneWithPermission. A grant sets
        // the sound for pendingPermissionTrack, while a denial, or an empty result array as when
        // the request is interrupted, does nothing. Other codes go to the base class, and the
        // pending fields are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                            pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE
                    );
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                            pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION
                    );
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                            pendingPermissionTrack, RingtoneManager.TYPE_ALARM
                    );
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults
                );
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The dialog's OK opens the system screen for modifying system settings for this package, with
     * request code 50; onActivityResult continues from there with the stored pending fields.
     */
    private void requestWriteSettingsPermission(int contextOption, int trackIndex) {
        pendingPermissionRequest = contextOption;
        pendingPermissionTrack = trackIndex;
        // explain why we need the permission
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // user approved - open the system settings screen
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                        );
                        intent.setData(Uri.parse("package:com.fensaDex"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;

            }
        };
        showConfirmDialog(message, okListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 (M) this setting is granted at install time, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * callback to invoke when the program has fetched the metadata;
     * posts to the UI thread to display it
     *
     * @param addressedItem the item selected for displaying additional information
     * @param audioMetadata the metadata captured (may be null)
     */
    void onTrackInfoLoaded(
            final AudioItem addressedItem,
            final StreamMetadata audioMetadata
    ) {
        // The fetch state is cleared at once on the calling thread, and everything that touches
        // views or dialogs is posted to the UI thread. With real metadata, the song title is added
        // to the title after a blank line and the status text gets its lines;
        // StreamMetadata.empty() is recognised by reference and gives the item title with no
        // status text. Example: title "Radio" and song "Tune" give "Radio", an empty line, then
        // "Tune".
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // call removeDialog (not dismissDialog) so a new dialog will be
                            // created if user invokes the option again
                            removeDialog(DIALOG_PLAYLIST_ITEM_PROGRESS);
                            if (audioMetadata != null &&
                                    audioMetadata != StreamMetadata.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                if (audioMetadata.getSongTitle().length() > 0) {
                                    trackInfoTitle = addressedItem.title + lineSeparator +
                                            lineSeparator +
                                            audioMetadata.getSongTitle();
                                } else {
                                    trackInfoTitle = addressedItem.title;
                                }
                                // The status text has five lines: online when streamStatus is
                                // non-zero and offline otherwise, current and unique listeners,
                                // peak listeners, maximum listeners, and bitrate.
                                trackInfoShoutcast =
                                        getString(
                                                audioMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                                + lineSeparator
                                                + getString(R.string.metadata_current_listeners, audioMetadata.currentListeners, audioMetadata.uniqueListeners)
                                                + lineSeparator
                                                + getString(R.string.metadata_peak_listeners, audioMetadata.peakListeners)
                                                + lineSeparator
                                                + getString(R.string.metadata_max_listeners, audioMetadata.maxListeners)
                                                + lineSeparator
                                                + getString(R.string.metadata_bitrate, audioMetadata.bitrate);
                            } else {
                                trackInfoTitle = addressedItem.title;
                                trackInfoShoutcast = "";
                            }
                            // Stream metadata supplies no artist, album or year, so those sections
                            // are emptied and hidden; the description comes from the playlist
                            // item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = addressedItem.description;
                            // A freshly fetched dialog starts scrolled to the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewMetadata(addressedItem.uri);
                        }
                    }
            );
        }
    }

    /**
     * The file info helpers (TrackInfoReadyCallback605351, TrackInfoFallbackRunnable605351) call
     * these at the points where onTrackInfoLoaded clears the finished fetch, resets the scroll
     * offset, and shows the dialog (nothing to do there).
     */
    void clearTrackDialog() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfo() {
    }

    // these constants are used internally to specify dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PLAYLIST_ITEM_PROGRESS = 3;

    /**
     * @param fetchStr the stream address
     * @return true unless fetchStr is null or the one that last returned a bad page
     */
    private boolean isNewMetadata(String fetchStr) {
        // Returns false only for null or for a value equal to lastBadHtml, which onFetchError
        // sets and which survives rotation under the key LastBad7Html.
        return fetchStr != null && !fetchStr.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info view is kept in trackInfoView because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset. Both the OK button and a cancel clear
        // showingTrackInfo.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
                break;
            case DIALOG_PLAYLIST_ITEM_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running task and clears the pending item;
                // with no task running, the cancel leaves pendingTrackInfoItem as it is.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // cancel the request and clear the state
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_PLAYLIST_ITEM_PROGRESS);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the info dialog, each of the artist, album, year, status
        // and description sections shows its heading, divider and text only when its string is
        // non-empty; the title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // now scroll the view back to the saved position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after the dialog lays out; it is
                        // reapplied only when a description is shown, since it sits inside that
                        // branch.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PLAYLIST_ITEM_PROGRESS) {
            // For the progress dialog, preparing it starts the fetch for pendingTrackInfoItem;
            // because the callbacks use removeDialog, a later request builds and prepares a fresh
            // dialog and therefore a fresh fetch.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams are queried as streams, while assets and remote files have their
                // tags read.
                if (audioItem.trackType.isLiveStream()) {
                    // live stream -- query the server unless it returned a bad page before
                    if (isNewMetadata(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(
                                new MetadataFetchTask.ItemCallback() {
                                    @Override
                                    public void onMetadataFetched(
                                            StreamMetadata audioMetadata
                                    ) {
                                        // the user might have cancelled the request
                                        if (pendingTrackInfoItem != null) {
                                            onTrackInfoLoaded(audioItem, audioMetadata);
                                        }
                                    }

                                    @Override
                                    public void onFetchError(
                                            String badUri,
                                            int code
                                    ) {
                                        // remember the stream so it is not queried again; the
                                        // empty result that follows shows the item's own data
                                        if (code != MetadataFetchTask.ERROR_NETWORK) {
                                            lastBadHtml = badUri;
                                        }
                                    }
                                }
                        );
                        // The task is kept so that the progress dialog's cancel and onDestroy can
                        // stop it.
                        metadataTask = fetchTask;
                        fetchTask.execute(audioItem.uri);
                        return;
                    }
                    // A stream that returned a bad page before is not queried again; the dialog
                    // opens at once with the item's own title and description.
                    onTrackInfoLoaded(audioItem, StreamMetadata.empty());
                    return;
                }
                // asset or remote file -- read its tags
                pendingTrackInfoItem = audioItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final MediaInfo result) {
                        if (result == null) {
                            // show what the playlist knows about the track
                            onTrackInfoLoaded(audioItem, StreamMetadata.empty());
                            return;
                        }
                        // With tags available, the fetch state is cleared and the fields are
                        // filled before anything is posted; only the dialog switch runs on the UI
                        // thread. A null tag title falls back to the playlist title, while a null
                        // album, artist or year just hides its section.
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        trackInfoTitle = result.title != null ? result.title : audioItem.title;
                        trackInfoAlbum = result.album;
                        trackInfoArtist = result.artist;
                        trackInfoYear = result.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PLAYLIST_ITEM_PROGRESS);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    }
                            );
                        }
                    }
                };
                // Assets are opened as file descriptors from the application's assets; openFd
                // throws IOException for a missing asset or one stored compressed, which ends in
                // an error toast instead of a fetch.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String trackOrRelPath =
                                audioItem.uri;
                        String rootFolder = playlist != null ? playlist.assetFolder : null;
                        // With assetFolder "audio" and uri "intro.mp3" the asset opened is
                        // "audio/intro.mp3". A null or empty folder, or no playlist yet, leaves
                        // the uri as the whole path.
                        if (rootFolder != null && !"".equals(rootFolder)) {
                            trackOrRelPath = rootFolder + "/" + trackOrRelPath;
                        }
                        assetTask.execute(getAssets().openFd(trackOrRelPath));
                        return;
                    } catch (IOException e) {
                        // On failure, the fetch state is cleared at once, and only the dialog
                        // close and the error toast are posted.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PLAYLIST_ITEM_PROGRESS);
                                            Toast.makeText(
                                                    Audio605351.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    }
                            );
                        }
                        return;
                    }
                }
                // Anything that is not an asset is passed to RemoteMetadataTask by its URI.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(audioItem.uri);
                return;
            }
            // A prepare with no pending item only closes the progress dialog and shows an error
            // toast.
            if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PLAYLIST_ITEM_PROGRESS);
                                Toast.makeText(Audio605351.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the system settings screen; its result code is not used,
        // and the permission is checked again instead. With the permission granted and a complete
        // pending request, setRingtoneWithPermission continues with the storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                    pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * we only want to enable Ringtone option on phones with telephony capability
     *
     * @return true if we are using a phone-based device, false otherwise
     * (note that by default we return true!)
     */
    private boolean hasTelephony() {
        // Without a TelephonyManager the device is treated as a phone; with one, PHONE_TYPE_NONE,
        // as on a Wi-Fi-only tablet, disables the ringtone option.
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)
                        getSystemService
                                (TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * set the track as ringtone, notification sound or alarm sound
     *
     * @param trackIndex the 0 based index of the track
     * @param ringtoneType one of the RingtoneManager types
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // safety first -- do we even have external storage?
        if (isExternalStorageMounted()) {
            // The checks run in order (storage mounted, playlist present, valid index, not a live
            // stream, telephony for the ringtone type), and each failure shows its own toast. The
            // work itself is done by SetRingtoneService with the item, the playlist's asset folder
            // and the type, and its result returns as a broadcast to SetRingtoneReceiver.
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // live streams can't be used
                    if (!audioItem.trackType.isLiveStream()) {
                        // Notification and alarm sounds can be set on devices without telephony;
                        // only the ringtone type requires it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fensaDex.SetRingtoneService.AUDIO_ITEM", audioItem);
                            String rootFolder = playlist.assetFolder;
                            intent.putExtra("com.fensaDex.SetRingtoneService.AUDIO_FOLDER", rootFolder);
                            intent.putExtra("com.fensaDex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            // warn the user that this device has no ringer
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                this.getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    this.getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Names only the three RingtoneManager types that setAsRingtone uses; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return result;
    }

    /**
     * @return true if external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts, so read-only or missing storage reports false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * helper method to describe current/selected track in a string
     * for sharing with others
     *
     * @param track selected track (may be null)
     * @return the "listening to" text with the track details
     */
    private String describeTrack(AudioItem track) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI
        // after a space for web URLs, and wraps the result in the listening_to string. Example:
        // title "Song", an empty album, artist "Band" and year "1999" give "Song (Band, 1999)".
        // With no title, only the URI is used; with neither, the wrapper is built around an empty
        // string.
        String description = "";
        if (track != null) {
            // start with the title - see if there is anything to display
            description = track.title;
            if (description != null && description.length() > 0) {
                // now get the album, artist and year
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            description += artist;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }
                // add the URL if it's not a local asset
                if (track.isWebUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                // if title is missing, at least return the url
                description = track.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * standard handler for the player buttons
     */
    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and sends its current index, or 0 without a
        // playlist. Previous and next go to the service only when it plays this playlist;
        // otherwise they move the local cursor and redraw the list. Shuffle toggles between
        // SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
        // each with a toast.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent sendIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    sendIntent.putExtra(
                            "com.fensaDex.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    sendIntent.putExtra("com.fensaDex.extra.PLAYER_TYPE", 0);
                    startService(sendIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass()
                            )
                    );
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass()
                            )
                    );
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())
                    );
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass())
                    );
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * start the animation in the menu action bar to indicate playlist is loading
     */
    private void startRefreshAnimation() {
        // With the refresh item available, its action view is expanded and the pending flag
        // cleared; without it, the flag defers the start to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * stop the animation in the menu action bar
     */
    private void stopRefreshAnimation() {
        // Collapsing is skipped without the item, but the pending flag is cleared regardless, so a
        // later menu creation does not restart the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it; without a seek bar,
     * the method does nothing. When the service plays this playlist, the controls show its
     * duration and position (-1 shown as 0:00), and progressUpdater starts while it is playing.
     * Otherwise, the controls return to the disabled no_track state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Example: after rotation, statusText holds the restored title but
                    // trackTitleView is still null, so the service's now-playing text replaces it.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // unknown position
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update progress every second while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener reacts only to user drags: it seeks only while the service still
                // plays this playlist, but it moves the time label to the dragged position
                // whenever a service reference exists.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * maxAge is in milliseconds, for example DateUtils.DAY_IN_MILLIS for one day. The result
     * arrives as a PlaylistManager broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.fensaDex.Audio605351.PlaylistManager.action.LOAD",
                null,
                this,
                Audio605351_PlaylistManager.class
        );
        loadIntent.putExtra(
                "com.fensaDex.PlaylistManager.extra.FILENAME",
                "Audio605351_playlist.json"
        );
        loadIntent.putExtra(
                "com.fensaDex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the
        // receiver starts an expansion.
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.fensaDex.Audio605351.PlaylistManager.action.SAVE",
                null,
                this,
                Audio605351_PlaylistManager.class
        );
        saveIntent.putExtra(
                "com.fensaDex.PlaylistManager.extra.FILENAME",
                "Audio605351_playlist.json"
        );
        // The playlist reaches the manager through its static current playlist, which is set
        // before the SAVE intent is sent; the PLAYLIST_SAVED reply is ignored.
        Audio605351_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares with isSamePlaylist rather than by reference, so the service's copy of this
        // playlist still counts as current.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @return true if the cache holds a file with the given name
     */
    private boolean cacheFileExists(String fileName) {
        // A null or empty file name, or an unbound cache service, counts as no file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist is identical, only the player state is copied; if it is a
        // different playlist, the service is left untouched. Otherwise the current index is
        // carried over: the service's index is kept when its item is the one being played, and
        // otherwise it is looked up in the new playlist by item, then by URI. Example: the service
        // marks index 3 but plays an item found at index 5 of the new playlist, so the new current
        // index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // isIdentical is checked against the playlist field, which both callers set to
                // newPlaylist before calling.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist simply receives the new one, with its start position
            // reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        // The modes are read through getPlaylistMode and getRepeatMode, so the indicators show the
        // saved preferences rather than the playlist's own fields.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Brings the cache states of the playlist tracks in line with the
     * AudioCacheService and the AudioService.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        CacheStatusTask() {
        }

        /**
         * @param params unused
         * @return true if any cache state was changed
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // For each track the cache knows: a pinned entry is unpinned when its file is missing
            // or caching is not allowed, and a DOWNLOADED entry is pinned when its file exists and
            // reset to NONE when it does not. With a service reference, QUEUED entries are
            // downloaded when auto-download is on, a PLAYING or STREAMING entry that is not the
            // active track becomes STOPPED, and the active track follows the service as STREAMING,
            // PLAYING or PAUSED. Cancellation is checked before each track.
            boolean didSomething = false;
            Playlist resultList = playlist;
            if (resultList != null && audioCacheService != null) {
                boolean useCacheDir = CachePolicy.isCacheAllowed();
                boolean autoEnqueue = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayListActive =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item, and isPlayListActive keeps any match from
                    // counting as the active track.
                    AudioItem newAudioItem = isPlayListActive ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (!isCancelled()) {
                            AudioItem audioItem = playlist.getItem(i);
                            if (audioItem != null) {
                                String uriString = audioItem.uri;
                                boolean isMatch = audioItem.matches(newAudioItem);
                                if (audioCacheService.hasItem(uriString)) {
                                    CacheItem cacheItem =
                                            audioCacheService.getItem(uriString);
                                    if (cacheItem.pinned) {
                                        boolean inCache = useCacheDir &&
                                                cacheFileExists(
                                                        cacheItem.fileName
                                                );
                                        if (!inCache) {
                                            audioCacheService.setPinned(uriString, false);
                                            didSomething = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (useCacheDir &&
                                                cacheFileExists(
                                                        cacheItem.fileName
                                                )
                                                ) {
                                            audioCacheService.setPinned(uriString, true);
                                        } else {
                                            audioCacheService.setState(
                                                    uriString, CacheItem.CacheState.NONE
                                            );
                                        }
                                        didSomething = true;
                                    }
                                    CacheItem.CacheState state =
                                            cacheItem.state;
                                    if (autoEnqueue &&
                                            state == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isDownloadable() &&
                                                !audioItem.trackType.isLiveStream()) {
                                            audioCacheService.downloadIfNeeded(audioItem.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!(isPlayListActive && isMatch)) {
                                            // not the track being played
                                            audioCacheService.setState(
                                                    uriString, CacheItem.CacheState.STOPPED
                                            );
                                            didSomething = true;
                                        }
                                    }
                                }
                                if (isPlayListActive && isMatch) {
                                    // keep the state of the active track up to date
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setState(
                                                    uriString, CacheItem.CacheState.STREAMING
                                            );
                                        } else {
                                            audioCacheService.setState(
                                                    uriString, CacheItem.CacheState.PLAYING
                                            );
                                        }
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setState(
                                                uriString, CacheItem.CacheState.PAUSED
                                        );
                                    } else {
                                        // An active track that is neither playing nor paused keeps
                                        // its cache state and is not counted as a change.
                                        continue;
                                    }
                                    didSomething = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // Without a service reference, only the pinned and DOWNLOADED corrections run.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (!isCancelled()) {
                            AudioItem audioItem = playlist.getItem(i);
                            if (audioItem != null) {
                                String uriString = audioItem.uri;
                                if (audioCacheService.hasItem(uriString)) {
                                    CacheItem cacheItem =
                                            audioCacheService.getItem(uriString);
                                    if (cacheItem.pinned) {
                                        boolean inCache = useCacheDir &&
                                                cacheFileExists(
                                                        cacheItem.fileName
                                                );
                                        if (!inCache) {
                                            audioCacheService.setPinned(uriString, false);
                                            didSomething = true;
                                        }
                                    } else {
                                        CacheItem.CacheState state = cacheItem.state;
                                        if (state == CacheItem.CacheState.DOWNLOADED) {
                                            if (useCacheDir &&
                                                    cacheFileExists(
                                                            cacheItem.fileName
                                                    )
                                                    ) {
                                                audioCacheService.setPinned(uriString, true);
                                            } else {
                                                audioCacheService.setState(
                                                        uriString, CacheItem.CacheState.NONE
                                                );
                                            }
                                            didSomething = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            return didSomething;
        }

        /**
         * refresh the list if any cache state was changed
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled in
            // the meantime.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * This handles the connection with the AudioService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder holds a reference to the service object, so later calls go straight to the
        // service. After the controls are refreshed, a service paused on this playlist restarts
        // the blinking. If the service already holds a non-empty playlist that is the same as
        // ours, its copy replaces ours in the activity and adapter; if it holds none, or an empty
        // one, ours is given to it; a different non-empty playlist stays in the service. Pending
        // autoplay then runs, an explicit index before track 0.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service's copy of our playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrackIndex >= 0) {
                    // start-up specified a desired track index to be used
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * This handles the connection with the AudioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // On connect, the cache service switches to audio_cache.dat and merges
            // Audio605351_cache.dat into it; the status pass starts after the merge, so the list
            // shows the merged states.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio605351_cache.dat");
            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            pendingLoad = null;
        }
    };

    private void setTotalTimeText(String text) {
        // Looked up on first use and then cached; without the view, the call does nothing.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Same lazy lookup as the total time; progressUpdater and the seek listener update this
        // label frequently.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows the pause button while playing, the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean preparingOrPlaying) {
        // The pause button shows only when the caller reports preparing or playing and the service
        // plays this playlist. Example: with the service playing another playlist, the play button
        // stays visible.
        boolean isPlaying = preparingOrPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and unknown modes set the shuffle icon in the accent tint; SHUFFLE keeps the
        // current icon and switches it to normalColor.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes show the repeat icon in the accent tint; ONE_TRACK switches to the
        // repeat-one icon and ALL_TRACKS to the plain repeat icon, both in normalColor.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String str) {
        // Null or empty messages are ignored, so callers can pass null feedback to skip the toast.
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinking of the current time and leaves it visible.
     */
    private void stopBlink() {
        // Acts only once the time view has been looked up; until then the blink state is left as
        // it is.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the state broadcasts of the AudioService and updates the player controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service plays this playlist, so events for
            // another playlist do not touch these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state name must match an AudioService.PlayerState constant; a missing or unknown
            // name makes valueOf throw. Preparing and Playing show the pause button and stop the
            // blinking, Stopped resets the position and clears a shown title, and Paused shows the
            // play button and blinks the elapsed time; the list is redrawn after each state.
            if ("com.fensaDex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fensaDex.extra.STATE");
                intent.getIntExtra("com.fensaDex.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fensaDex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.fensaDex.extra.SEEK_POSITION", 0
                    );
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fensaDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra(
                                "com.fensaDex.extra.NOW_PLAYING_TEXT"
                        );
                // An empty text is shown as no_track; while the service is stopped and a title is
                // displayed, a new text blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fensaDex.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.fensaDex.broadcast.ERROR".equals(action)) {
                // display any provided error message
                String errorMessage = intent.getStringExtra("com.fensaDex.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any loaded, downloaded or deleted broadcast from the cache service starts a fresh
            // status pass, which updates the rows' cache states.
            startCacheStatusTask();
        }
    }

    private void startCacheStatusTask() {
        // An unfinished pass is cancelled before the new one starts; a cancelled task skips
        // onPostExecute, so only the newest result redraws the list.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.execute();
    }

    /**
     * Receives the results of the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's static current playlist, apply the
            // saved modes, sync it with the service and show it. LOADED also saves it back and
            // refreshes the player controls, while EXPANDED, which the expand request already
            // saves, stops the refresh animation.
            String action = intent.getAction();
            if ("com.fensaDex.Audio605351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // true if the service has no playlist or plays ours
                boolean playlistIsCurrent =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // playlistIsCurrent was computed above against the previous playlist, before the
                // new one replaces it; with no service reference it is false, and the service is
                // not touched at that step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio605351_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fensaDex.Audio605351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist file
                expandPlaylist();
            } else if ("com.fensaDex.Audio605351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // true if the service has no playlist or plays ours
                boolean playlistIsCurrent =
                        audioService != null && (
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)
                        );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio605351_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fensaDex.Audio605351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.fensaDex.Audio605351.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect, stopping the refresh animation; saving and loading errors are
                // dropped.
                String status = intent.getStringExtra("com.fensaDex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensaDex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set successfully - nothing to do here
            } else if ("com.fensaDex.SetRingtoneService.ERROR".equals(action)) {
                // errors are not shown here
            }
        }
    }
}
