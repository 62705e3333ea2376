/*
 * Shows a playlist of audio tracks with transport, shuffle, repeat and seek controls, and plays
 * them through a bound AudioService while a bound AudioCacheService tracks downloaded copies.
 * onCreate either builds the playlist from resource arrays or asks Audio605352_PlaylistManager to
 * load or expand it, and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast installs the result.
 * onStart binds both services and registers four local receivers, which onStop removes again.
 * onServiceConnected and syncServicePlaylist reconcile the activity's playlist with the service's,
 * and CacheStatusTask matches cache entries to files and player state off the main thread. Row
 * context menus dispatch by group id, and two managed dialogs fetch and show track metadata.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio605352 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * One helper shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached for the "material" style.
	 */
	private static final AndromoActivity.ParentNavigationHelper parentChecker = new AndromoActivity.ParentNavigationHelper();
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
	 * at the last bound service; most calls check it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TextView trackTitleView;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	/**
	 * The text last passed to setTrackTitle, kept even when no title view exists. It is saved in
	 * instance state, and the Stopped and now-playing handlers compare it with the no_track string
	 * to decide whether to blank the title.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private Toast statusToast = null;
	/**
	 * Starting tint, replaced by applyToolbarColors with the toolbar theme's primary text colour.
	 * It tints play, pause, previous, next, the title and both time labels, and marks shuffle or
	 * repeat as active.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for inactive shuffle and repeat icons. applyToolbarColors sets it equal to primaryColor
	 * first and replaces it only when the toolbar theme resolves.
	 */
	private int secondaryColor = 0xdfffffff;
	private int swatchColor;
	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before bindService so a second onStart does not bind again while the connection is
	 * still pending. onServiceConnected does not clear it; onStop clears it together with
	 * serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * These five flags gate the ringtone, notification, alarm and share context entries and the
	 * share menu item. Nothing in this class changes them from true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Phase of the blink runnable: the next run shows the time view when true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from background callbacks such as
	 * showTrackInfo run on the thread that owns the views.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The sync pass currently running; startCacheSync cancels it before starting a new one, and
	 * onStop cancels it and clears the field.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * The metadata task started by onPrepareDialog. It is cleared when a result arrives or when
	 * the progress dialog is cancelled, and cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private PlaylistLoader playlistHolder;
	private View trackInfoView;
	/**
	 * The row whose track info is being fetched. It is saved as a Parcelable under
	 * STATE_GETTING_TRACK_INFO, and a non-null value on restore tells onCreate that a fetch was in
	 * progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Holds the uri of the live stream whose metadata fetch last failed; isNewTrackInfo compares
	 * against it. Declared volatile, so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means no app name index looked up yet; onCreate fills it once from AccentHelper.
	 */
	int appNameIndex = -1;
	/**
	 * True when Playlist.isExpandable says the resource tracks must be expanded by the playlist
	 * manager. It chooses between loading and saving through the manager and building the list in
	 * place, and it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * The pending system-sound request: 1 ringtone, 2 notification, 3 alarm, with the row index
	 * below; -1 means nothing is pending. Every path through the permission and settings dialogs
	 * resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Row to start playing as soon as both the list and the service are ready, read from the
	 * AutoPlayTrack intent extra; -1 means none. onServiceConnected or refreshList uses it once
	 * and resets it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Shared preference file holding REPEAT_PREF and PLAYLIST_PREF; getPrefs opens it.
	 */
	private static final String PREFS_NAME = "com.fensaDex.AudioActivity";
	private static final String REPEAT_PREF = "REPEAT_MODE";
	private static final String PLAYLIST_PREF = "PLAYLIST_MODE";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	private static final String LIST_POSITION_PREF = "listIndex";
	private static final String RINGTONE_TYPE_EXTRA = "com.fensaDex.SetRingtoneService.RINGTONE_TYPE";
	private static final String AUDIO_ITEM_EXTRA = "com.fensaDex.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER_EXTRA = "com.fensaDex.SetRingtoneService.AUDIO_FOLDER";
	private static final String TRACK_INDEX_EXTRA = "com.fensaDex.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE_EXTRA = "com.fensaDex.extra.PLAYER_TYPE";
	private static final String PLAYLIST_ID_EXTRA = "com.fensaDex.extra.PLAYLIST_ID";
	private static final String MANAGER_PREFIX_EXTRA = "com.fensaDex.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String CACHE_FILENAME = "Audio605352_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audio605352_playlist.json";
	private static final String TITLE_EXTRA = "com.fensaDex.extra.TITLE";
	private static final String PLAYLIST_LOAD_EXTRA = "com.fensaDex.extra.PLAYLIST_LOAD_INTENT";
	private static final String FILES_RES_EXTRA = "com.fensaDex.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_EXTRA = "com.fensaDex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESC_RES_EXTRA = "com.fensaDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String AutoPlayTrack = "AutoPlayTrack";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String audioActionStart =
		"com.fensaDex.audio.action" + ".START";
	private static final String audioActionPlay =
		"com.fensaDex.audio.action" + ".PLAY";
	private static final String ACTION_CACHE_FILES = "com.fensaDex.AudioCache.action" + ".DOWNLOAD";
	private static final String STATE_EXTRA = "com.fensaDex.extra" + ".STATE";
	/**
	 * Actions of the service broadcasts that onStart registers AudioServiceReceiver for; the
	 * receiver dispatches on the same names.
	 */
	private static final String STATE_CHANGED = "com.fensaDex.broadcast.STATE_CHANGED";
	private static final String POSITION_CHANGED = "com.fensaDex.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED = "com.fensaDex.broadcast.TRACK_CHANGED";
	private static final String NOW_PLAYING_CHANGED =
		"com.fensaDex.broadcast" + ".NOW_PLAYING_TEXT_CHANGED";
	private static final String ERROR_MESSAGE = "com.fensaDex.extra" + ".ERROR_MESSAGE";
	/**
	 * Ids for the managed dialogs: 3 is the indeterminate "getting track info" progress dialog and
	 * 2 the dialog that shows the result.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private static final int DISPLAY_TRACK_INFO_DIALOG = 2;
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio605352_activity_title);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	/**
	 * Delegates to the shared helper, passing the "material" style name.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Order matters here: the music controls must be inflated before their buttons are looked up.
	 * The list and layout manager must exist before a built playlist is shown with refreshList.
	 * Saved track info must be restored before loadPlaylist is given its maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every receiver registration and removal in onStart and onStop goes through this
		// in-process broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio605352_activity_title);
		ViewStub panel = (ViewStub)findViewById(R.id.music_controls);
		if (panel != null) {
			panel.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			panel.setInflatedId(ViewStub.NO_ID);
			View view = panel.inflate();
			if(view == null) {
				panel.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because setPlayPauseVisibility toggles
		// them on every state change; the other buttons only need a click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The layout manager is kept in a field because saveListPosition and restoreListPosition
		// read and set its scroll position.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The index is looked up at most once per instance and used when the share text falls back
		// to the app name.
		if (appNameIndex == -1) {
			appNameIndex = AccentHelper.getAppNameIndex(this);
		}
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		// Reads back the keys written by onSaveInstanceState. A missing string comes back as null
		// and a missing boolean as false.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			// The local copy decides the load age below; the field drives onPrepareDialog.
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackItem =
				savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// Only a non-null pendingTrackItem is saved, so its presence alone marks a fetch that
			// was in progress.
			gettingTrackInfo = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast =
				savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
				savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
			// The saved status text is shown again at once, so the title survives rotation before
			// the service reconnects.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(
				STATE_PLAYLIST_IS_EXPANDABLE);
		}
		// autoPlayTrack defaults to -1, which means no row was requested.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on every create, so only code that runs after onCreate can ask for track 0 to
		// start.
		pendingPlaylistPlay = false;
		// A load or expansion already running, such as one started by a previous instance, is not
		// started again. On a fresh start the expandability is worked out here, and needRefresh
		// follows it so the refresh menu item appears.
		if (Audio605352_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio605352_track_types, R.array.Audio605352_track_files);
				needRefresh = playlistExpandable;
			}
			// While expanding, the spinner is requested now; startRefreshAnimation defers it
			// through startProgressWhenReady until the menu exists.
			if (Audio605352_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio605352_track_types, R.array.Audio605352_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Passes 0 when a track info dialog was showing or being fetched, and 86,400,000
				// ms (24 × 60 × 60 × 1000, one day) otherwise.
				long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the saved shuffle and repeat modes. It uses the same key and owner name as
				// expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio605352/playlist_2";
				expander = expander.addTracksFromResources(this,
					R.array.Audio605352_track_files,
					R.array.Audio605352_track_titles,
					R.array.Audio605352_track_descriptions,
					R.array.Audio605352_track_types);
				expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				String ownerClassName = this.getClass().getName();
				expander.ownerClassName = ownerClassName;
				playlist = expander.build();
				refreshList();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colours from the toolbar theme.
		int toolbarColor = -1;
		applyToolbarColors(toolbarColor);
	}
	/**
	 * Called with -1 from onCreate and with the status bar colour from onToolbarSwatchReady. With
	 * -1 the primary colour comes from the toolbar theme's primary text colour; if
	 * R.attr.toolbar_theme does not resolve, primaryColor keeps its previous value.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
				primaryColor = toolbarColor;
			}
		} else {
			primaryColor = toolbarColor;
		}
		// The secondary colour defaults to the primary one and is replaced only when the toolbar
		// theme resolves.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.resolveTheme(this, themeId), primaryColor);
		}
		// Views that are missing are skipped. Shuffle and repeat get the secondary tint here, but
		// updateShuffleIcon and updateRepeatIcon later retint whichever is active with
		// primaryColor.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * A toolbarColor of -1 leaves the control panel background as it was. The text and icon
	 * colours are always redone, with statusBarColor as the input, so a -1 there falls back to the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		if (toolbarColor != -1) {
			swatchColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(statusBarColor);
	}


	/**
	 * Lower-cases the type label, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * playbackMode is re-read on each start. The service is bound only when neither bound nor
	 * binding, and each receiver is registered only while its field is null, so repeated onStart
	 * calls do not stack bindings or registrations.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent(audioActionStart,
				null, this, AudioService.class);
			// Binds with the START action and player type 0.
			serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound with the player.
		if (!cacheBound) {
			// Bound with BIND_AUTO_CREATE, so the cache service is created if it is not running;
			// onServiceConnected then loads the cache and starts a sync pass.
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
				cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(STATE_CHANGED);
			filter.addAction(NOW_PLAYING_CHANGED);
			filter.addAction(POSITION_CHANGED);
			filter.addAction(TRACK_CHANGED);
			filter.addAction("com.fensaDex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// The filter also accepts TRACK_CHANGED, but AudioServiceReceiver takes no action on
			// it.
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
			IntentFilter filter = new IntentFilter("com.fensaDex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fensaDex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fensaDex.Audio605352.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fensaDex.Audio605352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fensaDex.Audio605352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fensaDex.Audio605352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fensaDex.Audio605352.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Before the connection arrives, audioService is null on a first start and the controls
		// show the idle state. onServiceConnected calls this again once the service is known.
		updatePlaybackUi();
	}
	/**
	 * Only for expandable playlists: after an expansion finished, EXPANDED runs it again, and a
	 * SAVED file is reloaded with a one-day maximum age. Any other status leaves the list as it
	 * is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus status = Audio605352_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
	 * Each time the screen leaves the foreground, the first fully visible row, the player state
	 * and the current index are written to the activity's own preferences.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}
	/**
	 * Undoes onStart. The playlist is saved unless the manager is already saving or expanding, the
	 * sync task is cancelled, both services are unbound and all four receivers are removed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio605352_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// A binding whose connection has not arrived yet is unbound too.
		if (serviceBound || serviceBinding) {
			// unbindService does not call onServiceDisconnected, so the flags are cleared here by
			// hand.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheServiceConnection);
		// Cleared by hand for the same reason: onServiceDisconnected is not called after
		// unbindService.
		cacheBound = false;
		if(audioServiceReceiver != null) {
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
		// Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * Cancels the running metadata task, drops the pending row and releases the service reference
	 * before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Everything onCreate restores is written here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		// Keeps the failed stream uri, so a recreated activity does not query the same stream
		// again.
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
		// The scroll offset is captured only while the result dialog is showing and its view
		// exists; otherwise the last stored trackInfoScrollY is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
    /**
     * Receives the audio service once bindService in onStart or playTrack succeeds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
    	@Override
		public final void onServiceConnected(ComponentName componentName,
			IBinder service) {
			// The binder's reference can yield null; the checks that follow allow for that.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Refreshes the controls, now that the service and its state are known.
			updatePlaybackUi();
			// A paused track on this playlist makes the time blink.
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			// Reconciles the two playlists. If the service has none or an empty one, it is given
			// this one without auto-play. If it holds the same playlist, the activity adopts the
			// service's instance so the list shows its current index and state. A different
			// playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if(playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter =
						(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A requested row takes precedence over the play-from-start request; both are
				// consumed here, so refreshList will not repeat them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistPlay = false;
				} else if (pendingPlaylistPlay) {
					playTrack(0);
					pendingPlaylistPlay = false;
				}
			}
			// The icons show the saved modes, not those of the service's playlist.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}
    	// Only the flag is cleared; audioService keeps its last reference until onDestroy.
    	@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    	// The current file is set before the saved cache is merged from CACHE_FILENAME. The sync
    	// pass that follows can then compare cache entries with the playlist.
    	@Override
		public final void onServiceConnected(ComponentName componentName,
			IBinder service) {
			cacheService =
				(AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge(CACHE_FILENAME);
			startCacheSync();
		}
    	// The cache reference itself is kept; only the flag and playlistHolder are cleared.
    	@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			playlistHolder = null;
		}
	};
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		// Each time the blink timer runs this, the current-time view flips between visible and
		// hidden, so a paused position flashes. For example, starting with blinkVisible false, the
		// first run hides the view and the second shows it.
		@Override
		public final void run() {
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
	private Runnable progressUpdater = new Runnable() {
		// Polls the service once a second while it plays. A position of -1 shows "0:00", and the
		// updater stops rescheduling itself as soon as isPlaying is false, so pausing ends the
		// polling.
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeCurrent("0:00");
				}
				boolean playing = audioService.isPlaying();
				if (playing) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Contents of the result dialog, filled by showTrackInfo or the TrackInfoCallback and saved
	 * across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Background pass that matches each playlist item's cache entry against the file system and
	 * the player. It returns true when anything changed so onPostExecute redraws the list. The
	 * activity field must be set before execute, as startCacheSync does.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
		Audio605352 activity;
    	@Override
		protected final Object doInBackground(Object[] params) {
    		boolean result = false;
    		// Without a playlist or a bound cache service nothing is checked and false is
    		// returned.
    		if (activity.playlist != null && activity.cacheService != null) {
    			// If caching is off, fileExists stays false. Every pinned entry is then unpinned and
    			// every DOWNLOADED entry is reset to NONE, even if its file exists.
    			boolean cacheAllowed = CachePolicy.isCacheAllowed();
    			boolean autoEnqueue = CachePolicy.isAutoDownloadEnabled();
    			String path = null;
    			// With a service, player states are updated too. When the service is on another
    			// playlist, currentItem is AudioItem.empty(), so no row counts as current.
    			if (activity.audioService != null) {
    				boolean currentPlaylist =
    					activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
    				AudioItem currentItem = currentPlaylist ?
    					activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
    				// The loop checks isCancelled on each item, so a pass replaced by
    				// startCacheSync stops early.
    				for (int i = 0; i < len && ! isCancelled(); i++) {
    					AudioItem item = activity.playlist.getItem(i);
    					if (item != null) {
	    					String uri = item.uri;
	    					boolean current = item.matches(currentItem);
	    					// Only items the cache service already knows are checked against
	    					// files; items without an entry can still get a player state below.
	    					if(activity.cacheService.hasItem(uri)) {
	    						CacheItem cacheItem = activity.cacheService.getItem(uri);
	    						// A pinned entry loses its pin when its cached file is missing or
	    						// has no file name.
	    						if (cacheItem.pinned) {
	    							boolean fileExists = false;
	    							if (cacheAllowed && activity.cacheService != null) {
	    								path = cacheItem.fileName;
	    								if (path != null && path.length() > 0) {
											fileExists = new File(activity.cacheService.getPath(path)).exists();
	    								}
	    							}
	    							if (! fileExists) {
							    		activity.cacheService.setPinned(uri, false);
							    		result = true;
	    							}
	    						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    							boolean fileExists = false;
	    							if (cacheAllowed && activity.cacheService != null) {
	    								path = cacheItem.fileName;
	    								if (path != null && path.length() > 0) {
											fileExists = new File(activity.cacheService.getPath(path)).exists();
	    								}
	    							}
	    							if (fileExists) {
							    		activity.cacheService.setPinned(uri, true);
	    							} else {
							    		activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
	    							}
							    	result = true;
	    						}
	    						// With auto-download on, a QUEUED entry is downloaded if the item
	    						// is downloadable and not a live stream. A PLAYING or STREAMING
	    						// entry that is not the service's current item is marked STOPPED.
	    						CacheItem.CacheState state = cacheItem.state;
	    						if (autoEnqueue &&
	    							state == CacheItem.CacheState.QUEUED) {
	    							if (item.isDownloadable() &&
	    								! item.trackType.isLiveStream()) {
	    								path = item.uri;
	    								activity.cacheService.downloadIfNeeded(path);
	    							}
	    						} else if (state == CacheItem.CacheState.PLAYING ||
	    							state == CacheItem.CacheState.STREAMING) {
	    							if (! currentPlaylist || ! current) {
	    								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
	    								result = true;
	    							}
	    						}
	    					}
	    					// The current row's state follows the player: STREAMING or PLAYING
	    					// while it plays, PAUSED while paused. For example, if row 3 is
	    					// current and the service is streaming, row 3 becomes STREAMING.
	    					if (currentPlaylist && current) {
	    						if (activity.audioService.isPlaying()) {
	    							path = uri;
		    						if (activity.audioService.isStreaming()) {
			    						activity.cacheService.setState(path, CacheItem.CacheState.STREAMING);
		    						} else {
		    							activity.cacheService.setState(path, CacheItem.CacheState.PLAYING);
		    						}
		    						result = true;
	    						} else if (activity.audioService.isPaused()) {
	    							activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
		    						result = true;
	    						}
	    					}
    					}
    				}
    			} else {
    				// Without a service only the file checks run; player-driven states are left
    				// untouched.
    				int len = activity.playlist.size();
    				for (int i = 0; i < len && ! isCancelled(); i++) {
    					AudioItem item = activity.playlist.getItem(i);
    					if (item != null) {
	    					String uri = item.uri;
	    					if(activity.cacheService.hasItem(uri)) {
	    						CacheItem cacheItem = activity.cacheService.getItem(uri);
	    						if (cacheItem.pinned) {
	    							boolean fileExists = false;
	    							if (cacheAllowed && activity.cacheService != null) {
	    								path = cacheItem.fileName;
	    								if (path != null && path.length() > 0) {
											fileExists = new File(activity.cacheService.getPath(path)).exists();
	    								}
	    							}
	    							if (! fileExists) {
							    		activity.cacheService.setPinned(uri, false);
							    		result = true;
									}
	    						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    							boolean fileExists = false;
	    							if (cacheAllowed && activity.cacheService != null) {
	    								path = cacheItem.fileName;
	    								if (path != null && path.length() > 0) {
											fileExists = new File(activity.cacheService.getPath(path)).exists();
	    								}
	    							}
	    							if (fileExists) {
							    		activity.cacheService.setPinned(uri, true);
	    							} else {
							    		activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
	    							}
							    	result = true;
	    						}
	    					}
    					}
    				}
    			}
    		}
    		return result;
		}

		/**
		 * The result is unboxed from Object; the list is redrawn only when the pass was not
		 * cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean needsUpdate = (boolean)result;
			if (!isCancelled() && needsUpdate) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist, so a
		 * service busy with another screen's list does not change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
    		if (isPlayingThisPlaylist()) {
				if (STATE_CHANGED.equals(action)) {
					String stateName = intent.getStringExtra(STATE_EXTRA);
					intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
					// Enum.valueOf throws for a null or unknown state name.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
					switch (state) {
		    			// A track is loading: the pause button shows, blinking stops, and progress
		    			// resets to zero.
		    			case Preparing: {
		    				if (audioService != null) {
		    					setTrackTitle(audioService.getNowPlayingText());
		    				}
		    				setPlayPauseVisibility(true);
		    				stopBlink();
		    				if (seekBar != null) {
		    					seekBar.setProgress(0);
		    				}
		    				setTimeCurrent("0:00");
		    				break;
		    			}
		    			// updatePlaybackUi also resets the seek bar maximum and schedules the
		    			// progress updater.
		    			case Playing: {
		    				updatePlaybackUi();
		    				setPlayPauseVisibility(true);
	    					stopBlink();
		    				break;
		    			}
		    			// While paused the play button shows and the position blinks.
		    			case Paused: {
		    				setPlayPauseVisibility(false);
		    				if (blinkHandler != null) {
		    					blinkHandler.start();
		    				}
		    				break;
		    			}
		    			case Stopped: {
		    				// The seek bar may have been dropped by onStop, so it is looked up
		    				// again before it is reset.
		    				if(seekBar == null) {
		    					seekBar = (SeekBar)findViewById(R.id.seekbar);
		    				}
		    				if(seekBar != null) {
		    					seekBar.setProgress(0);
		    				}
							setTimeCurrent("0:00");
							setPlayPauseVisibility(false);
							stopBlink();
							// A stopped player blanks the title unless it already shows the
							// no_track text.
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
		    				break;
		    			}
		    			default:
		    				break;
					}
					// Any state change redraws the list so the row indicators follow the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (POSITION_CHANGED.equals(action)) {
					// The position is drawn only when the seek bar is known.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.fensaDex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
				} else if (NOW_PLAYING_CHANGED.equals(action)) {
					String text = intent.getStringExtra("com.fensaDex.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text is replaced by "" when the
					// player is stopped and the title shows something other than no_track; for
					// example, a stopped player with a song title showing gets a blank title.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Stopped) {
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if (!TRACK_CHANGED.equals(action) && "com.fensaDex.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; an error without a message changes
					// nothing.
					String error = intent.getStringExtra(ERROR_MESSAGE);
					if (error != null) {
						setTrackTitle(error);
					}
				}
    		}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheSync();
		}
	}
	/**
	 * Cancels the previous pass with interrupt before starting a new one, so at most one pass
	 * reports into the list.
	 */
	private void startCacheSync() {
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.activity = this;
		cacheStatusTask.execute();
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fensaDex.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.fensaDex.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Playlist manager results. LOADED and EXPANDED install the manager's current playlist,
		 * NOT_LOADED starts an expansion instead, and ERROR stops the spinner only when expansion
		 * failed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fensaDex.Audio605352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced. It is true when the service has no
				// playlist or holds the same one as before, and it decides whether the service is
				// handed the new list.
				boolean playingPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().
					isSamePlaylist(playlist));
				// Modes come from preferences so the loaded playlist cannot override the user's
				// shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio605352_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back through the manager.
					savePlaylist();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// After the swap the position blinks again if this playlist is paused in the
					// service.
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if ("com.fensaDex.Audio605352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fensaDex.Audio605352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the LOADED branch, but it neither saves (expandPlaylist asked the
				// manager to save after expanding) nor refreshes the playback controls. The
				// spinner stops even when no playlist arrived.
				boolean playingPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().
					isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio605352_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.fensaDex.Audio605352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.fensaDex.Audio605352.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Enum.valueOf throws for an unknown status name. ERROR_EXPANDING is the only
				// status that changes anything, by stopping the spinner.
				String statusName = intent.getStringExtra("com.fensaDex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
	// Hands the new playlist to the service, carrying over the current track and player state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. When the service has no playlist,
		// it takes the new one as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Callers have already put newPlaylist into the playlist field, so an identical
				// service playlist skips the index transfer.
				if (! servicePlaylist.isIdentical(playlist)) {
					// A service playing a different playlist is not handed this one.
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service
					// reports as current. Otherwise the item is searched in the new list by item
					// and then by uri; for example, with the service index at -1 and the current
					// item at row 2 of the new list, pos becomes 2.
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							pos = newPlaylist.indexOfItem(current);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							pos = -1;
						}
					}
					// An index that is invalid in the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// The player state is copied whenever the service had a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	/**
	 * Extra name telling the cache service whether to play the file once it is downloaded.
	 */
	private static final String AUTOPLAY_EXTRA = "com.fensaDex.extra" + ".AUTOPLAY";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, held only when onCreateOptionsMenu keeps it; the spinner methods
	 * need it to expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was requested before the menu existed; onCreateOptionsMenu starts it
	 * then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is shown; saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Request to start track 0 once the list and service are both ready; refreshList and
	 * onServiceConnected consume it.
	 */
	private boolean pendingPlaylistPlay;
	/**
	 * True while the result dialog is open; OK and cancel on that dialog clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Seeds the manager with an empty playlist that carries the key, modes and owner. The intent
	 * passes the resource array ids, the save file, and a request to save once expanded. The
	 * result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fensaDex.Audio605352.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio605352_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio605352/playlist_2";
		expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		String ownerClassName = this.getClass().getName();
		expander.ownerClassName = ownerClassName;
		Playlist currentPlaylist = expander.build();
		Audio605352_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra(FILES_RES_EXTRA, R.array.Audio605352_track_files);
		intent.putExtra(TITLES_RES_EXTRA, R.array.Audio605352_track_titles);
		intent.putExtra(DESC_RES_EXTRA, R.array.Audio605352_track_descriptions);
		intent.putExtra("com.fensaDex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio605352_track_types);
		intent.putExtra("com.fensaDex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fensaDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. The pending play requests below are consumed only when both
	 * playlist and service are known; otherwise they wait for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio605352));
		} else {
			PlaylistAdapter a = (PlaylistAdapter)adapter;
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts the requested row only when the service is stopped, or paused on another
				// playlist, so a paused track of this playlist is not restarted.
				if (audioService.isStopped() ||
					(audioService.isPaused() &&	! samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The request is used up whether or not it started playback.
				autoPlayTrack = -1;
			} else if (pendingPlaylistPlay) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() &&	! samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingPlaylistPlay = false;
		}
	}
	/**
	 * Play hands this playlist to the service and starts at its current index, or 0 without a
	 * playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * they just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(TRACK_INDEX_EXTRA,
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(PLAYER_TYPE_EXTRA, 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}
		// Pause and stop act on whatever the service is doing, without checking which playlist it
		// holds.
		if (id == R.id.pause) {
			if (audioService != null) {
				String action = audioService.getPauseAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (id == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				String action = audioService.getPreviousAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Without the service the cursor moves locally and the next play starts from it.
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				String action = audioService.getNextAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast names the new state.
		if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}
	/**
	 * Moves the local cursor even when nothing can be played. Playback starts only when the
	 * adapter has an item at the position and a service is known.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			PlaylistAdapter a = (PlaylistAdapter)adapter;
			item = a.getItem(position);
		}
		if (item != null) {
			// The service gets this playlist and a play action for the row, without auto-play.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra(TRACK_INDEX_EXTRA, position);
				startService(intent);
				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// If the binding was lost, it is redone with the play intent; onServiceConnected
				// then refreshes the controls, otherwise they are refreshed at once.
				if (! serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	/**
	 * Repeat and shuffle modes live in the shared PREFS_NAME file, while list position, player
	 * state and current track go to getPreferences(MODE_PRIVATE), the activity's own file, so the
	 * two groups never mix.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	/**
	 * Applies the mode to the service, the local playlist and the icon. It stores it with commit,
	 * which writes synchronously, and shows a toast only for a non-empty message; the menu passes
	 * null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_PREF, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showStatusToast(msg);
		}
	}
	/**
	 * The local playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is
	 * reshuffled only when sharesOrderWith says it does not share the local list's order, or when
	 * there is no local list.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || ! servicePlaylist.sharesOrderWith(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_PREF, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showStatusToast(msg);
		}
	}
	/**
	 * The stored mode wins; with its default of OFF it is null only if the preferences cannot be
	 * opened. Then the chain falls back to the playlist, the service, and finally OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
	    		mode = audioService.getRepeatMode();
	    	} else {
	    		mode = Playlist.RepeatMode.OFF;
	    	}
		}
		return mode;
	}
	/**
	 * Same fallback chain as getRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = loadPlaylistMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
	    		mode = audioService.getShuffleMode();
	    	} else {
	    		mode = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
		}
		return mode;
	}
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_PREF, Playlist.RepeatMode.OFF.name());
			// Enum.valueOf throws if the stored name is not a constant of RepeatMode.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}
	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName =
				prefs.getString(PLAYLIST_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}
	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 if nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LIST_POSITION_PREF, 0);
			if (layoutManager != null) {
	    		layoutManager.scrollToPosition(index);
			}
		}
	}
	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, meaning no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_POSITION_PREF, index);
					if (playlist != null) {
						// Player state and current index are stored in the activity's own
						// preferences next to the scroll row.
						editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Share is pinned to the action bar when enabled. The refresh item is kept only when
	 * needRefresh, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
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
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				int menuId =
					mode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}
					case OFF: {
						menuId = R.id.repeat_mode_off;
						break;
					}
					default:
						break;
				}
				item = submenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Menu cases count themselves as handled. The shuffle cases apply the mode but do not count,
	 * so super still receives those items, and the repeat cases count only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int handled = 0;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled++;
			break;
		}
		// The scroll position is saved before the list is rebuilt from resources.
		case R.id.refresh: {
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled++;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			handled++;
			break;
		}
		// With a prepared service the text is built from its now-playing title, wrapped in
		// listening_to unless it is no_track, with the uri appended for web items. Otherwise the
		// local current item is described.
		case R.id.share: {
			String message = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					String track = title;
					if (title != null && ! title.equals(getString(R.string.no_track))) {
						track = getString(R.string.listening_to, title);
					} else {
						track = "";
					}
					message = track;
				}
				boolean showUri;
				AudioItem currentItem = audioService.getCurrentItem();
				showUri = currentItem != null && currentItem.isWebUrl();
				if (showUri) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				message = describeTrack(currentItem);
			}
			// Falls back to "listening to" the app name when nothing else produced text.
			if (message.length() == 0) {
				String title = AccentHelper.getAppName(this, appNameIndex);
				message = getString(R.string.listening_to, title);
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled++;
			break;
		}
		case R.id.shuffle_mode_off: {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled++;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled++;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled++;
			}
			break;
		}
		}
		if (handled != 0) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * True only when both service and playlist are known and isSamePlaylist matches them.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingPlaylist = false;
		if (audioService != null && playlist != null) {
			playingPlaylist =
				(playlist.isSamePlaylist(audioService.getPlaylist()));
		}
		return playingPlaylist;
	}
	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackItemClick(int position) {
		if (position < 0) {
			return;
		} else {
			playTrack(position);
		}
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * The item id carries the row position, and the group id selects the action: 6 track info, 1
	 * ringtone (phones only), 2 notification, 3 alarm, 4 share, 11 to 19 the cache actions. Groups
	 * 1 to 3 also serve as permission request codes.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Nothing is added for an invalid row. Every entry carries the row as its item id and the
		// action as its group id.
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6,	position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// Cache actions: a remote file can be downloaded, and the playing track controlled.
		if (item != null && item.isDownloadable() && ! item.trackType.isLiveStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(14, position, 0, R.string.audio_context_menu_stream);
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
			// Reset play count is offered for a cached download that is not the playing row; the
			// playing row gets it below together with pause and stop.
			if (cacheService != null && cacheService.hasItem(item.uri)
					&& ! (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))) {
				menu.add(18, position, 0, R.string.audio_context_menu_reset_play_count);
			}
		}
		if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_reset_play_count);
		}
	}
	/**
	 * Item id -1 and unknown groups go to super. Groups 1 to 3 first need permission to write
	 * system settings and then storage permission, before setRingtone runs.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1: { // Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestPermissionAndSet(groupId, position);
					} else {
						requestWriteSettings(groupId, position);
					}
				}
				break;
			}
			case 2: { // Notification Sound
				if (notificationEnabled) {

					if (canWriteSettings()) {
						requestPermissionAndSet(groupId, position);
					} else {
						requestWriteSettings(groupId, position);
					}
				}
				break;
			}
			case 3: { // Alarm Sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestPermissionAndSet(groupId, position);
					} else {
						requestWriteSettings(groupId, position);
					}
				}
				break;
			}
			// Shares describeTrack's text for the chosen row, falling back to the app name.
			case 4: { // Share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem t = playlist.getItem(position);
						if (t != null) {
							String message = describeTrack(t);
							if (message.length() == 0) {
								String title = AccentHelper.getAppName(this, appNameIndex);
								message = getString(R.string.listening_to, title);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Only records the row and opens the progress dialog; onPrepareDialog starts the
			// fetch.
			case 6: { // Get Track Info
				if (playlist != null) {
					AudioItem ti = playlist.getItem(position);
					if (ti != null) {
						pendingTrackItem = ti;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			}
			// Download-and-play. It builds a PendingIntent for AudioService carrying the row,
			// playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
			// playlist file, and gives it to the cache service to fire when the download ends.
			case 11: { // Save for Later
				if (playlist != null) {
					AudioItem ti = playlist.getItem(position);
					if (ti != null && ti.isDownloadable() && ! ti.trackType.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator;
						// PendingIntents that differ only in extras would otherwise match and be
						// reused.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = ti.title;
						Intent playIntent = new Intent(audioActionPlay,
								null, this, AudioService.class);
						playIntent.putExtra(TRACK_INDEX_EXTRA,
								position);
						playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
						if (currentPlaylist != null) {
							playIntent.putExtra(PLAYLIST_ID_EXTRA,
								currentPlaylist.playlistId);
						}
						playIntent.putExtra(MANAGER_PREFIX_EXTRA,
								Audio605352_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty()) {
							playIntent.putExtra(TITLE_EXTRA, title);
						}
						Intent loadIntent =
							Audio605352_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra(PLAYLIST_LOAD_EXTRA,
								PendingIntent.
								getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayAction = PendingIntent.
							getService(this, requestCode, playIntent, 0);
						if (autoplayAction != null) {
							if (cacheService != null) {
								String uri = ti.uri;
								cacheService.downloadFile(uri, false, true, autoplayAction);
							} else {
								// Without a bound cache service the same request goes through
								// startService, with the source uri, auto-play on and the
								// PendingIntent.
								Intent cacheIntent = new Intent(ACTION_CACHE_FILES, null, getApplicationContext(), AudioCacheService.class);
								String path = ti.uri;
								cacheIntent.putExtra("com.fensaDex.extra.FROM_URI", path);
								cacheIntent.putExtra(AUTOPLAY_EXTRA, true);
								cacheIntent.putExtra("com.fensaDex.extra.AUTOPLAY_INTENT", autoplayAction);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download only. A bound cache service downloads if needed; otherwise an intent with
			// auto-play off is sent.
			case 12: { // Cache
				if (playlist != null) {
					AudioItem ti = playlist.getItem(position);
					if (ti != null && ti.isDownloadable() && ! ti.trackType.isLiveStream()) {
						if (cacheService != null) {
							String uri = ti.uri;
							cacheService.downloadIfNeeded(uri);
						} else {
							Intent cacheIntent = new Intent(ACTION_CACHE_FILES, null,
									getApplicationContext(), AudioCacheService.class);
							String path = ti.uri;
							cacheIntent.putExtra("com.fensaDex.extra.FROM_URI", path);
							cacheIntent.putExtra(AUTOPLAY_EXTRA, false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 13: { // Uncache
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem ti = playlist.getItem(position);
					if (ti != null) {
						String uri = ti.uri;
						cacheService.cancelDownload(uri);
					}
				}
				break;
			}
			case 14: { // Play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: { // Set Current
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current index.
			case 16: { // Pause
				if (audioService != null && playlist != null) {
					Playlist	servicePlaylist = audioService.getPlaylist();
					boolean playlistsSame =
						playlist.isSamePlaylist(servicePlaylist);
					if (playlistsSame) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							String action = audioService.getPauseAction();
							startService(new Intent(action, null, this, audioService.getClass()));
						}
					}
				}
				break;
			}
			case 17: { // Stop
				if (audioService != null && playlist != null) {
					Playlist	servicePlaylist = audioService.getPlaylist();
					boolean playlistsSame =
						playlist.isSamePlaylist(servicePlaylist);
					if (playlistsSame) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							String action = audioService.getStopAction();
							startService(new Intent(action, null, this, audioService.getClass()));
						}
					}
				}
				break;
			}
			// On the playing row this seeks to 0 and resets its cache priority. For any other row
			// only the priority is reset, which needs the cache service. The list is redrawn when
			// something was done.
			case 18: { // Rewind
				if (audioService != null && playlist != null) {
					boolean doneSomething = false;
					Playlist	servicePlaylist = audioService.getPlaylist();
					boolean playlistsSame =
						playlist.isSamePlaylist(servicePlaylist);
					if (playlistsSame) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPriority(playlist.getItemUri(position), 0);
							}
							doneSomething = true;
						}
					}
					if (! doneSomething) {
						if ((cacheService != null)) {
							String path = playlist.getItemUri(position);
							cacheService.setPriority(path, 0);
							doneSomething = true;
						}
					}
					if (doneSomething) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy directly, or through a DELETE intent when the cache service
			// is not bound.
			case 19: { // Delete
				if (playlist != null) {
					AudioItem ti = playlist.getItem(position);
					if (ti != null) {
						if (cacheService != null) {
							String uri = ti.uri;
							cacheService.deleteCached(uri);
						} else {
							Intent deleteIntent = new Intent("com.fensaDex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							String path = ti.uri;
							deleteIntent.putExtra("com.fensaDex.extra.FROM_URI", path);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above reports true, even when its enabled flag kept it from acting.
		return true;
	}
	/**
	 * Records the request first, so the dialog and permission callbacks know what to finish.
	 * Storage permission already granted sets the sound at once; otherwise a rationale dialog or a
	 * permission request follows, with the type (1 to 3) as the request code.
	 */
	private void requestPermissionAndSet(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(
			this, permission) !=
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored type, so
								// onRequestPermissionsResult can map it back to a sound type.
								ActivityCompat.requestPermissions(Audio605352.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or any other button drops the pending request.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionDialog(msg, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
			return;
		}
		switch (type) {
			case 1: {
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		// Cleared after the sound was set, or for an unknown type.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	/**
	 * The same listener serves both buttons and tells them apart by its which argument; dismissing
	 * the dialog calls the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	/**
	 * Codes 1 to 3 set the matching sound for the stored row when the first result is granted.
	 * Other codes go to super. The pending request is cleared in every case, including a denial or
	 * an empty result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	/**
	 * Keeps the request pending while the user visits the system write-settings screen, opened for
	 * this package with request code 50; onActivityResult picks it up from there.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent writePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writePermissionIntent.setData(Uri.parse("package:com.fensaDex"));
						startActivityForResult(writePermissionIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(msg, listener, cancelListener);
	}
	/**
	 * Before Android M there is no runtime check, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	/**
	 * May be called from a background callback: the task and pending row are cleared at once, and
	 * the view work is posted to the handler.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			final AudioItem trackItem = item;
			final StreamMetadata streamMeta = metadata;
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the result dialog is shown.
					removeDialog(GET_TRACK_INFO_DIALOG);
					StreamMetadata metadata = streamMeta;
					// Null or empty metadata shows just the track title, with no stream section.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						String songTitle = metadata.getSongTitle();
						if (songTitle.length() > 0) {
							// A non-empty song title follows the title after a blank line.
							trackInfoTitle = trackItem.title + lineSeparator +
								lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						String status;
						// A non-zero stream status counts as online.
						if (metadata.streamStatus != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						String currentLine = getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners);
						String peakLine = getString(R.string.metadata_peak_listeners,
							metadata.peakListeners);
						String maxLine =
							getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						String bitRateString = getString(R.string.metadata_bitrate,
							metadata.bitrate);
						// Five lines joined by the system line separator: status, current
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast = status + lineSeparator + currentLine +
							lineSeparator + peakLine + lineSeparator +
							maxLine + lineSeparator + bitRateString;
					}
					// Streams carry no artist, album or year, so those sections are emptied and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DISPLAY_TRACK_INFO_DIALOG);
					isNewTrackInfo(trackItem.uri);
				}
			});
		}
	}
	// The file paths (TrackInfoReadyCallback, ShowTrackInfoRunnable) call these at the points where
	// the stream path above clears the running fetch, resets the scroll offset, and shows dialog 2.
	void clearTrackDialog() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}
	/**
	 * Resets only the scroll offset, so the next result dialog opens at the top.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}
	void prepareTrackInfo() {
	}
	/**
	 * True for a non-null uri that differs from the last stream whose fetch failed; a null uri
	 * gives false. For example, after a fetch of stream A fails, A gives false and any other
	 * stream B gives true.
	 */
	private boolean isNewTrackInfo(String uri) {
		boolean isNew = false;
		if (uri != null && ! uri.equals(lastBadHtml)) {
			isNew = true;
		}
		return isNew;
	}
    /**
     * Creates each managed dialog once per showDialog cycle. Dialog 2 inflates a fresh view each
     * time and keeps it in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
			case DISPLAY_TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
					inflater.inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Both ways of closing the result dialog clear the flag, so it is not
							// shown again after recreation.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
				break;
			}
			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				String message = getString(R.string.getting_track_info);
				progress.setMessage(message);
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and removes the dialog so
				// a later request creates it anew. It acts only while a task is recorded.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);

						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
    	}
        return dialog;
    }
	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills the view from the trackInfo
	 * fields. For dialog 3 it starts the metadata fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DISPLAY_TRACK_INFO_DIALOG) {
			// Nothing is filled unless the result is meant to be showing and its view exists.
			if (! showingTrackInfo || trackInfoView == null) {
				return;
			}
			// Each section (artist, album, year, stream, description) has a heading, a line and a
			// text that are shown together or hidden together, depending on whether its string is
			// empty.
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the description has been laid out;
						// scrolling sooner would have no content to move over.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			if (pendingTrackItem != null) {
				final AudioItem ti = pendingTrackItem;
				// A live stream whose last fetch failed is shown at once with empty metadata
				// instead of being queried again.
				if (ti.trackType.isLiveStream()) {
					if (! isNewTrackInfo(ti.uri)) {
						showTrackInfo(ti, StreamMetadata.empty());
					} else {
						pendingTrackItem = ti;
						MetadataFetchTask.ItemCallback callback = new MetadataFetchTask.ItemCallback() {
							@Override
							public void onMetadataFetched(StreamMetadata metadata) {
								showTrackInfo(ti, metadata);
							}
							@Override
							public void onFetchError(String badUri, int code) {
								// Remember the stream so it is not queried again; the empty result
								// that follows shows what is known.
								lastBadHtml = ti.uri;
							}
						};
						// The callback shows the result through showTrackInfo, which posts the
						// view work to the handler.
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(ti.uri);
					}
				} else {
					pendingTrackItem = ti;
					// Shared by the asset and remote paths: a null MediaInfo ends in an error
					// toast, otherwise the dialog shows tag title, album, artist and year.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(MediaInfo info) {
							if (info == null) {
								displayError();
								return;
							}
							final String title = info.title;
							final String album = info.album;
							final String artist = info.artist;
							final String year = info.year;
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(GET_TRACK_INFO_DIALOG);
										// An empty tag title falls back to the playlist title.
										if (title != null && title.length() > 0) {
											trackInfoTitle = title;
										} else {
											trackInfoTitle = ti.title;
										}
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = ti.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DISPLAY_TRACK_INFO_DIALOG);
									}
								});
							}
						}
						private void displayError() {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(GET_TRACK_INFO_DIALOG);
										Toast.makeText(Audio605352.this,
											R.string.error_could_not_get_track_info,
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					if (ti.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							// Asset names are prefixed with the playlist's asset folder when it is
							// set; for example, folder "sounds" and uri "a.mp3" open
							// "sounds/a.mp3".
							String fileName = ti.uri;
							String folder = playlist != null ? playlist.assetFolder : null;
							if (folder != null && ! "".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor file =
								getAssets().openFd(fileName);
							task.execute(file);
						} catch (IOException e) {
							// A file that cannot be opened ends like a failed fetch: task and row
							// are cleared and an error toast is posted.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(GET_TRACK_INFO_DIALOG);
										Toast.makeText(Audio605352.this,
											R.string.error_could_not_get_track_info,
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Any other track is read remotely from its uri.
						RemoteMetadataTask task =
							new RemoteMetadataTask(callback);
						trackInfoTask = task;
						task.execute(ti.uri);
					}
				}
			} else {
				// Without a pending row the progress dialog is removed and an error toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(GET_TRACK_INFO_DIALOG);
							String message;
							message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(Audio605352.this,
								message,
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	/**
	 * Request 50 is the return from the write-settings screen. If writing is now allowed and a
	 * request is pending, the storage permission step continues; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
		    if (canWriteSettings()) {
		    	if (pendingPermissionType != -1 &&
		    		pendingPermissionTrack != -1) {
					requestPermissionAndSet(pendingPermissionType,
						pendingPermissionTrack);
		    	}
		    } else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
		    }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * With no telephony service the device counts as a phone. Otherwise it is one unless its phone
	 * type is PHONE_TYPE_NONE.
	 */
	private boolean isPhone() {
		boolean isPhone = true;
		TelephonyManager tm =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			isPhone =
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
	}
	/**
	 * Refuses, with a toast naming the sound type, when external storage is not mounted, there is
	 * no playlist or row, or the row is a live stream. A ringtone also needs a phone. Otherwise
	 * SetRingtoneService gets the item, the asset folder and the RingtoneManager type.
	 */
	private void setRingtone(int position, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String name = getTypeLabel(type);
						String message =
							getString(R.string.unable_to_set_live_stream, name);
						Toast.makeText(Audio605352.this, message, Toast.LENGTH_LONG).show();
						return;
					}
					boolean isPhone = isPhone();
					if (! isPhone && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio605352.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio605352.this, SetRingtoneService.class);
					intent.putExtra(AUDIO_ITEM_EXTRA, item);
					intent.putExtra(AUDIO_FOLDER_EXTRA, playlist.assetFolder);
					intent.putExtra(RINGTONE_TYPE_EXTRA, type);
					startService(intent);
				} else {
					Toast.makeText(Audio605352.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio605352.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String name = getTypeLabel(type);
			String message = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(Audio605352.this, message,	Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Labels the three RingtoneManager types used here and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getTypeLabel(int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return name;
	}
	/**
	 * Only MEDIA_MOUNTED counts; a read-only or missing card gives false.
	 */
	private static boolean isStorageMounted() {
		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}
	/**
	 * Builds "title (album, artist, year)" from the fields that are present; for example, title
	 * "Song" with artist "Band" only gives "Song (Band)". Web items get their uri appended after a
	 * space, and an untitled item uses its uri alone. The result is always wrapped in
	 * listening_to, even when empty.
	 */
	private String describeTrack(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String info = title + " (";
					if (hasAlbum) {
						info += album;
						if (hasArtist) {
							info += ", " + artist;
						}
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasArtist) {
						info += artist;
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasYear) {
						info += year;
					}
					info += ")";
					title = info;
				}
				message = title;
				boolean showUri = item.isWebUrl();
				if (showUri) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}
		message = getString(R.string.listening_to, message);
		return message;
	}
	/**
	 * If the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * Also clears a deferred request, so a spinner stopped before the menu existed does not start
	 * afterwards.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Looks the seek bar up again on each call, since onStop drops it. When the service is missing
	 * or on another playlist, every control is reset to the idle "no track" state and the method
	 * returns early.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || ! isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			// Until the service is prepared only the progress is zeroed; duration, title and times
			// need a prepared player.
			if (audioService.isPrepared()) {
				int value = audioService.getDuration();
				seekBar.setMax(value);
				// The service title is applied only when no title view is cached or the title
				// shows nothing or no_track, so a title set by a broadcast is not overwritten.
				if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				value = audioService.getCurrentPosition();
				if (value != -1) {
					seekBar.setProgress(value);
					setTimeCurrent(TimeFormatter.format(value));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
				value = audioService.getDuration();
				if (value != -1) {
					setTimeTotal(TimeFormatter.format(value));
				} else {
					setTimeTotal("0:00");
				}
				// Starts the once-a-second updater while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is set again on each call. User drags seek the service only while it
			// plays this playlist, but the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setTimeCurrent(TimeFormatter.format(progress));
					}
				}
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
	    	setPlayPauseVisibility(audioService.isPlaying());
		}
	}
	/**
	 * Asks the manager to read PLAYLIST_FILENAME with the given maximum age. The answer comes back
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.fensaDex.Audio605352.PlaylistManager.action.LOAD",
			null, this, Audio605352_PlaylistManager.class);
		intent.putExtra("com.fensaDex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fensaDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * The manager's current playlist is set before the SAVE intent, so the service saves this
	 * instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fensaDex.Audio605352.PlaylistManager.action.SAVE",
			null, this, Audio605352_PlaylistManager.class);
		intent.putExtra("com.fensaDex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio605352_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Pause shows only when playing is true and the service plays this playlist. Exactly one of
	 * the two buttons is visible whenever both exist.
	 */
	private void setPlayPauseVisibility(boolean playing) {
		boolean pauseVisible = false;
		if (playing && isPlayingThisPlaylist()) {
			pauseVisible = true;
		}
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (pauseVisible) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (pauseVisible) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}
	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary colour. Every other mode
	 * resets the drawable and uses the secondary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					shuffleIcon.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIcon.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted primary to
	 * show they are active. OFF and anything else use the plain drawable in the secondary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case ONE_TRACK: {
					repeatIcon.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIcon.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int tint =
						ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(tint);
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * One Toast is reused, so quick toggles replace its text instead of queuing several toasts.
	 * Null or empty messages are ignored.
	 */
	private void showStatusToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	/**
	 * Each view is looked up once and cached; a missing view is skipped quietly.
	 */
	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	/**
	 * statusText is updated even when the title view cannot be found, so state saving and the
	 * Stopped check still see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	private void stopBlink() {
		// Needs the time view already found. The time is left visible.
		if (blinkHandler != null && timeCurrentView != null) {
			blinkHandler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
}
