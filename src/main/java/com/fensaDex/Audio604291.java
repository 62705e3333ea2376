/*
 * Shows one playlist in a RecyclerView and drives playback through a bound AudioService, with a
 * bound AudioCacheService for downloading and caching tracks. onCreate either builds the playlist
 * straight from four resource arrays or asks Audio604291_PlaylistManager to load or expand it; the
 * result comes back as a local broadcast to PlaylistManagerReceiver. That receiver installs the
 * list, hands it to the player service through syncServicePlaylist and refreshes the adapter.
 * onStart binds both services and registers four receivers, and onStop saves the playlist and
 * undoes all of it. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * local and the service playlist. Context-menu actions lead to ringtone setting behind two
 * permission steps, sharing, cache commands, and a track-info flow in which progress dialog 3
 * starts a fetch whose result opens dialog 2.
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
 * The activity is its own listener three ways: for the transport buttons, for taps on playlist
 * rows, and for building a row's context menu. refreshPlaylistView passes `this` to the adapter
 * for all three roles.
 */
public class Audio604291 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean initialFlag = true;
	/**
	 * One static helper serves every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentNavigationHelper parentChecker = new AndromoActivity.ParentNavigationHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private Playlist playlist;

	private MenuItem refreshItem;
	/**
	 * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu reads it
	 * and expands the refresh item then. It is kept in the saved instance state, so a pending
	 * spinner survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is set from
	 * playlistExpandable, so only playlists that the manager service builds get a refresh action.
	 */
	private boolean needRefreshAction;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and the service is read from its
			// serviceReference; the result can still be null, which is why the later branches test
			// audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is paused on this same playlist starts the blinking current-time
			// display, matching what the Paused broadcast does in AudioServiceReceiver.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty list already in the service wins when it is the same playlist: the
				// activity adopts the service's instance so both share one current index and
				// order. An empty or missing service list is replaced by the local one. A
				// non-empty but different list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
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
				// A track index from the launching intent takes precedence over
				// startFromBeginning. Both are cleared once used, so a later rebind in onStart
				// does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromBeginning = false;
				} else if (startFromBeginning) {
					playTrack(0);
					startFromBeginning = false;
				}
			}
			// The indicators are redrawn here because the mode getters fall back to the service's
			// modes when preferences cannot be read.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy nulls
			// it.
			serviceBound = false;
		}
	};
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop. Together with serviceBound it keeps onStart and
	 * playTrack from binding twice, and onStop unbinds when either is set.
	 */
	private boolean bindPending = false;

	private AudioCacheService audioCacheService;
	private PlaylistLoader pendingLoad;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The current cache file is set before the per-activity cache file is merged, and the
			// playlist/cache sync runs only after both calls.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio604291_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The unused pending load is dropped together with the cache binding.
			pendingLoad = null;
		}
	};
	private boolean cacheBound;
	/**
	 * At most one sync task is referenced; startCacheSync cancels the previous one before starting
	 * another, and onStop cancels and clears it.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True when the track list is expanded by the playlist manager rather than built locally. It
	 * is saved with the instance state and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * -1 means not yet looked up. onCreate fills it once, and the share actions pass it to
	 * AccentHelper.getAppName for the fallback "listening to" text.
	 */
	int appNameIndex = -1;

	private boolean startFromBeginning;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean configChanging;

	// Permission request and retry data
	private int pendingPermissionRequest = -1;
	/**
	 * Both values are -1 when no request is pending. The request holds one of the context-menu
	 * group ids 1 to 3 and the track holds a playlist index; every grant, denial, cancel and
	 * completion path resets both to -1.
	 */
	private int pendingPermissionTrack = -1;

	// ------------- Track info ---------------
	private View trackInfoView;
	/**
	 * Flag and content of track-info dialog 2. onSaveInstanceState writes all of these and
	 * onCreate reads them back, so an open dialog reappears with the same text after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up; it is non-null only
	 * between the menu choice and the fetch completing, failing or being cancelled.
	 */
	AudioItem pendingTrack;
	TrackInfoTask loadTask;
	/**
	 * Compared with a live stream's uri in isDifferentFromLastHtml; when they match, the stream is
	 * not fetched and the dialog opens with empty metadata.
	 */
	volatile String lastBadHtml;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio604291_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private String statusText;

	// --- Toolbar swatch and accent color fields ---
	private int toolbarColor;
	/**
	 * Both colors start equal; applyThemeColors, called with -1 at the end of onCreate, replaces
	 * them from the toolbar theme, and again when a toolbar swatch arrives.
	 */
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// Apply toolbar color to the music controls; -1 means no swatch color
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		// Apply accent color
		applyThemeColors(accentColor);
	}

	/**
	 * Tints every control: play, pause, previous, next, title and both times use the accent color,
	 * while the shuffle and repeat indicators get the inactive color whatever the current modes
	 * are. updateShuffleIndicator and updateRepeatIndicator re-apply the mode-dependent tint
	 * afterwards.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			// No color given: take the accent color from the toolbar theme
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// With -1 and no toolbar theme attribute, accentColor keeps its previous value.
			if (themeId != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
			}
		} else {
			// Apply accent color
			this.accentColor = themeColor;
		}
		// Apply inactive color
		inactiveColor = accentColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Toolbar title
		setToolbarTitle(R.string.Audio604291_activity_title);

		// Show music controls
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps whatever id its own layout gives it instead of
			// taking a new one from the stub.
			musicStub.setInflatedId(View.NO_ID);
			View inflatedView = musicStub.inflate();
			if (inflatedView == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayButtons toggles their visibility
		// later; the other buttons need only a click listener.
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name index has not been looked up yet.
		if (appNameIndex == -1) {
			appNameIndex = AccentHelper.getAppNameIndex(Audio604291.this);
		}

		// Handle instance state -- restore before loading playlist
		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true either when dialog 2 was showing or when a fetch was
		// still running (pendingTrack saved), and both cases make an expandable playlist load with
		// a max age of 0.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			showingTrackInfo = restoringTrackInfo;
			// The key must match the one onSaveInstanceState writes, character for character.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// A restored status line is shown at once, before any service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Handle intent
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// -1 means no track to autoplay; the value is consumed by onServiceConnected or
			// refreshPlaylistView, whichever runs first with both a playlist and a service.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}
		this.startFromBeginning = false;

		// Actually load or generate the playlist
		if (!Audio604291_PlaylistManager.isBusy(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604291_track_types, R.array.Audio604291_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// DateUtils.DAY_IN_MILLIS is 86,400,000, passed as MAX_AGE_MILLISECS to the
				// manager; the restore cases below pass 0 instead.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				// The saved state is read above this point because the max age depends on it. A
				// track-info dialog being shown or restored passes a max age of 0 instead of 24
				// hours.
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0l;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio604291/playlist_0";
				expander = expander.addTracksFromResources(this, R.array.Audio604291_track_files, R.array.Audio604291_track_titles, R.array.Audio604291_track_descriptions, R.array.Audio604291_track_types);
				expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation the saved playlistExpandable and needRefreshAction stand; only a
			// fresh start recomputes them while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio604291_track_types, R.array.Audio604291_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the refresh spinner, or marks it to be shown once the
			// menu exists.
			if (Audio604291_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Content ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// ---- Orientation ----
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply the default theme colors until a toolbar swatch is ready
		applyThemeColors(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns "audio_event"; the callers in this class do not use the returned value.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		// Player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to player service. Also starts the service.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.fensaDex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fensaDex.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// PLAYER_TYPE 0 travel with the bind intent.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound with the player
		if (!cacheBound) {
			// The cache service is bound whenever cacheBound is false; cacheConnection sets the
			// flag when the connection arrives.
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register audio service receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fensaDex.broadcast.STATE_CHANGED");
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

		// Register audio cache service receiver
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Register set ringtone service receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fensaDex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fensaDex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register playlist manager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fensaDex.Audio604291.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fensaDex.Audio604291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fensaDex.Audio604291.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fensaDex.Audio604291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fensaDex.Audio604291.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Show current playback state
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refreshAds();

			PlaylistStatus status = Audio604291_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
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

	@Override
	public void onPause() {
		super.onPause();

		// The scroll index and the playlist's player state and current track are written to
		// preferences on every pause.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unbind and unregister objects
		if (playlistExpandable) {
			if (!Audio604291_PlaylistManager.isWorking(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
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
		// Clearing the cached title view makes updateSeekBar refresh the title from the service on
		// the next start; the seek bar is looked up again each time as well.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears any deferred request to show it.
		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		// A running track-info task is cancelled so it cannot post to the handler after the
		// activity is gone.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the track whose info is being fetched
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Save state of metadata window
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while dialog 2 is up and inflated; otherwise no
		// TrackInfoScrollY is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Other flags
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private int autoPlayTrack = -1;

	private int displayRotation = -1;

	/**
	 * Builds an empty playlist shell with the same key, modes and owner, hands it to the manager
	 * through setCurrentPlaylist, and starts the EXPAND action with the four resource array ids.
	 * SAVE_AFTER_EXPANDING asks the manager to write Audio604291_playlist.json too; the result
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fensaDex.Audio604291.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio604291_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio604291/playlist_0";
		expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio604291_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fensaDex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604291_track_files);
		intent.putExtra("com.fensaDex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604291_track_titles);
		intent.putExtra("com.fensaDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604291_track_descriptions);
		intent.putExtra("com.fensaDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604291_track_types);
		intent.putExtra("com.fensaDex.PlaylistManager.extra.FILENAME", "Audio604291_playlist.json");
		intent.putExtra("com.fensaDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * The adapter is created once and later only given the new playlist. After restoring the
	 * scroll index, a pending autoplay starts only when the service is stopped, or paused on a
	 * different list, so a service already playing or paused on this list is not interrupted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604291));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position
		restoreListPosition();

		// Check if we need to start playing
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Determine whether the player service has the correct list
				boolean serviceHasList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasList)) {
					playTrack(autoPlayTrack);
				}
				// The pending index is consumed whether or not it played: with autoPlayTrack 2 and
				// the service paused on this same list, nothing plays and the value becomes -1.
				autoPlayTrack = -1;
			} else if (startFromBeginning) {
				// Determine whether the player service has the correct list
				boolean serviceHasList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasList)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so startFromBeginning does not need clearing.
				return;
			}
			startFromBeginning = false;
		}
	}

	@Override
	public final void onTrackItemClick(int position) {
		// Negative adapter positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the local current index first, then takes the item from the adapter; with no item it
	 * returns, leaving that index changed. With a service, the whole playlist is handed over and a
	 * play intent carrying TRACK_INDEX is started.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fensaDex.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the title view lets updateSeekBar take the new now-playing text.
			trackTitleView = null;		// Reset updating of title
			// If the connection is not up yet, the same play intent is used to bind, and
			// onServiceConnected does the seek-bar update instead.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.fensaDex.AudioActivity", MODE_PRIVATE);
	}

	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and stores the
	 * enum name with commit, which writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (str != null && str.length() > 0) {
			showToast(str);
		}
	}

	/**
	 * Shuffling the local list reorders it at once. The service's list is shuffled separately only
	 * when sharesOrderWith reports that it does not share its order with the local one, so a
	 * shared order is not shuffled twice.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String str) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.sharesOrderWith(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		// Show toast
		if (str != null && str.length() > 0) {
			showToast(str);
		}
	}

	/**
	 * Saved preferences decide the mode; the playlist, then the service, then OFF are used only if
	 * the preferences object is null. A stored name that is not an enum constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			// We couldn't access the preferences
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same fallback order as getRepeatMode, ending at SEQUENTIAL, and the same valueOf rule for
	 * stored names.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = readSavedPlaylistMode();
		if (shuffleMode == null) {
			// We couldn't access the preferences
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Nothing stored yet reads as OFF.
			String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Nothing stored yet reads as SEQUENTIAL.
			String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// The scroll position uses this activity's own preferences, not the shared
		// "com.fensaDex.AudioActivity" file used for the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// A first visit scrolls to index 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION (-1), for example when no row is fully visible, is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// playerState and currentTrack are written here; the restore path above
						// reads only listIndex.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	// ======= Action bar menu ========

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show share action if enabled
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

		// Save reference to the refresh item
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show radio buttons for shuffle  choices
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Show radio buttons for repeat mode choices
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem item = null;
				switch (repeatMode) {
					case OFF: item = subMenu.findItem(R.id.repeat_mode_off); break;
					case ONE_TRACK: item = subMenu.findItem(R.id.repeat_mode_single); break;
					case ALL_TRACKS: item = subMenu.findItem(R.id.repeat_mode_all); break;
					default: item = subMenu.findItem(R.id.repeat_mode_off); break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list, so
				// refreshPlaylistView can restore it afterwards.
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share: {
				String text = "";
				// With a prepared service the text is the now-playing line, unless it is the "no
				// track" placeholder, followed by a space and the uri for web items. Without one
				// it describes the local current track.
				if (audioService != null && audioService.isPrepared()) {
					String streamTitle = audioService.getNowPlayingText();
					if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, streamTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = describeTrack(playlist.getCurrentItem());
					}
				}
				// Empty text falls back to "listening to" plus the app name looked up with
				// appNameIndex.
				if (text.length() == 0) {		// Fall back to the station name
					String stationName = AccentHelper.getAppName(Audio604291.this, appNameIndex);
					text = getString(R.string.listening_to, stationName);
				}
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(send);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// This item only shows a "no current track" message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default:
				break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * True only when both a service and a playlist exist and isSamePlaylist matches them; most
	 * controls use it to decide between driving the service and moving the local index.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// ================= Context Menu / Track Options =================

	// Identifiers for context menu groups; 1 to 3 are also used as permission request codes

	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_TRACK = 11;
	private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD_TRACK = 13;
	private static final int MENU_GROUP_STREAM_TRACK = 14;
	private static final int MENU_GROUP_STREAM_TRACK_AND_DOWNLOAD = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESET_PLAY_COUNT = 18;
	private static final int MENU_GROUP_DELETE = 19;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		// Show the context menu for the selected item
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				// Set the header title
				boolean hasHeaderTitle = false;
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					hasHeaderTitle = true;
					// ---- Track Info ----
					contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
				// An index whose item is null still gets a menu, with the generic header and no
				// track-info entry.
				if (!hasHeaderTitle) {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// ---- Set as ringtone ----
				if (ringtoneMenuEnabled && hasPhoneService()) {
					contextMenu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
				// ---- Set as notification sound ----
				if (notificationMenuEnabled) {
					contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
				}
				// ---- Set as alarm sound ----
				if (alarmMenuEnabled) {
					contextMenu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				// ---- Share ----
				if (shareMenuEnabled) {
					contextMenu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
				// ---- Cache actions: a remote file can be downloaded, and the playing track controlled ----
				if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
					contextMenu.add(MENU_GROUP_PLAY_TRACK, index, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(MENU_GROUP_DOWNLOAD_TRACK, index, 0, R.string.audio_context_menu_download);
					contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD_TRACK, index, 0, R.string.audio_context_menu_cancel_download);
					contextMenu.add(MENU_GROUP_STREAM_TRACK, index, 0, R.string.audio_context_menu_stream);
					contextMenu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
					// Reset play count is added here only for cached tracks that are not the
					// current one, and below only for the current one, so it appears at most once.
					if (audioCacheService != null && audioCacheService.hasItem(item.uri)
							&& !(isPlayingThisPlaylist() && playlist.isCurrentIndex(index))) {
						contextMenu.add(MENU_GROUP_RESET_PLAY_COUNT, index, 0, R.string.audio_context_menu_reset_play_count);
					}
				}
				if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
					contextMenu.add(MENU_GROUP_PAUSE_TRACK, index, 0, R.string.audio_context_menu_pause);
					contextMenu.add(MENU_GROUP_STOP_TRACK, index, 0, R.string.audio_context_menu_stop);
					contextMenu.add(MENU_GROUP_RESET_PLAY_COUNT, index, 0, R.string.audio_context_menu_reset_play_count);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Handle selected context menu item
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		Intent intent = null;
		switch (groupId) {
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// onPrepareDialog for dialog 3 starts the fetch for pendingTrack, so it must
					// be set before showDialog.
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			break;
		case MENU_GROUP_RINGTONE:
			if (ringtoneMenuEnabled) {
				// Setting a sound needs two steps: the system write-settings permission first,
				// then storage permission in requestPermissionAndSet.
				if (canWriteSettings()) {
					requestPermissionAndSet(MENU_GROUP_RINGTONE, index);
				} else {
					requestSettingsPermission(MENU_GROUP_RINGTONE, index);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestPermissionAndSet(MENU_GROUP_NOTIFICATION_SOUND, index);
				} else {
					requestSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
				}
			}
			break;
		case MENU_GROUP_ALARM_SOUND:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestPermissionAndSet(MENU_GROUP_ALARM_SOUND, index);
				} else {
					requestSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareMenuEnabled) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String text = describeTrack(audioItem);
						if (text.length() == 0) {		// Fall back to the station name
							String stationName = AccentHelper.getAppName(Audio604291.this, appNameIndex);
							text = getString(R.string.listening_to, stationName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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
		case MENU_GROUP_PLAY_TRACK:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// Download the track through the cache and play it when done
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.fensaDex.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.fensaDex.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.fensaDex.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.fensaDex.extra.PLAYLIST_ID", currentPlaylist.playlistId);
					}
					playIntent.putExtra("com.fensaDex.extra.PLAYLIST_MANAGER_PREFIX", Audio604291_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.fensaDex.extra.TITLE", title);
					}
					Intent loadIntent = Audio604291_PlaylistManager.createLoadIntent(this, "Audio604291_playlist.json");
					// Both getService calls take a request code from IdGenerator.next(); the
					// system treats PendingIntents that differ only in extras as the same, and the
					// request code is part of that match.
					playIntent.putExtra("com.fensaDex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.fensaDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fensaDex.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fensaDex.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fensaDex.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						eventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD_TRACK:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						// Without a bound cache service the same download goes through a DOWNLOAD
						// intent with AUTOPLAY false.
						audioCacheService.downloadIfNeeded(audioItem.uri);
					} else {
						intent = new Intent("com.fensaDex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fensaDex.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fensaDex.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD_TRACK:
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Streaming a track and stream-and-download both take the same path as tapping the row.
		case MENU_GROUP_STREAM_TRACK:
			playTrack(index);
			eventName();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_STREAM_TRACK_AND_DOWNLOAD:
			playTrack(index);
			eventName();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_PAUSE_TRACK:
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the service is on this playlist and the chosen
				// index is its current track.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_GROUP_STOP_TRACK:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_GROUP_RESET_PLAY_COUNT:
			// For the current track the player also seeks to 0; in both cases the cache priority
			// of the item's uri is set to 0 and the list is redrawn. Without a cache service a
			// non-current track is left unchanged.
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPriority(playlist.getItemUri(index), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPriority(playlist.getItemUri(index), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						// Without a bound cache service the delete goes through a DELETE intent.
						audioCacheService.deleteCached(audioItem.uri);
					} else {
						intent = new Intent("com.fensaDex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fensaDex.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}
	// --------- Permission Requests (Context Menu) ----------

	private void requestPermissionAndSet(final int type, final int index) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio604291.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener, cancelListener);
			} else {
				// Request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
			case MENU_GROUP_RINGTONE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM_SOUND:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by `which`; dismissing with back
	 * or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MENU_GROUP_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case MENU_GROUP_NOTIFICATION_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case MENU_GROUP_ALARM_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Kept apart from the permission request codes 1 to 3; onActivityResult switches on it.
	 */
	private static final int REQUEST_MODIFY_SETTINGS = 50;

	/**
	 * The OK button opens the system write-settings screen for the package; onActivityResult then
	 * checks the permission again and, if it was granted, continues with requestPermissionAndSet.
	 */
	private void requestSettingsPermission(final int type, final int index) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					String packageUri = "package:com.fensaDex";
					Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					myIntent.setData(Uri.parse(packageUri));
					startActivityForResult(myIntent, REQUEST_MODIFY_SETTINGS);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Before Android 6.0 (M) there is no runtime write-settings check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// ------------- Track Info ---------------

	void fetchTrackInfo(final AudioItem item, final StreamMetadata info) {
		loadTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The comparison with StreamMetadata.empty() is by reference. A song title
					// extends the heading: item title "A" and song "B" give "A", two line
					// separators, then "B".
					if (info != null && info != StreamMetadata.empty()) {
						String lineend = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineend + lineend + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines of stream statistics: online or offline status, current and
						// unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineend + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineend + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineend + getString(R.string.metadata_max_listeners, info.maxListeners) + lineend + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	// The file paths (TrackInfoReadyCallback604291, TrackInfoFallbackRunnable604291) call these at
	// the points where the stream path above clears the running fetch, resets the scroll offset,
	// and shows dialog 2.
	void clearTrackDialog() {
		loadTask = null;
		pendingTrack = null;
	}

	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfo() {
		// The stream path does nothing between setting showingTrackInfo and showDialog(2).
	}

	/**
	 * Null and the last failing uri both return false. For example, a uri equal to lastBadHtml
	 * skips the network fetch in onPrepareDialog.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		if (url == null) {
			return false;
		}
		if (url.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	// -------------- Dialogs --------------

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// ------ Track info ------
				final Context context = this;

				// Inflate and show
				LayoutInflater inflater = LayoutInflater.from(context);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// OK and cancel both clear the flag, so a dismissed dialog is not saved as
						// showing.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case 3: {
				// ------ Get track info ------
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling while a task runs stops it and removes dialog 3, so the next
						// showDialog(3) rebuilds it and starts a new fetch; with no task the
						// cancel does nothing more.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// ------ Track info ------
				if (showingTrackInfo && trackInfoView != null) {
					// Title
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					{
						View headerView = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (headerView != null) headerView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headerView != null) headerView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}

					// Album
					{
						View headerView = trackInfoView.findViewById(R.id.album_heading);
						View lineView = trackInfoView.findViewById(R.id.album_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (headerView != null) headerView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headerView != null) headerView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}

					// Year
					{
						View headerView = trackInfoView.findViewById(R.id.year_heading);
						View lineView = trackInfoView.findViewById(R.id.year_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (headerView != null) headerView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headerView != null) headerView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast stats
					{
						View headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (headerView != null) headerView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headerView != null) headerView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}

					// Description
					{
						View headerView = trackInfoView.findViewById(R.id.description_heading);
						View lineView = trackInfoView.findViewById(R.id.description_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (headerView != null) headerView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								// Scroll position
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted to the scroll view rather than run
									// directly, and the posted code reads trackInfoScrollY when it
									// runs.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (headerView != null) headerView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// ----- Getting track info ----
				final AudioItem item = pendingTrack;
				if (item != null) {
					// ---- Streaming ----
					if (item.trackType.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							pendingTrack = item;
							TrackInfoItemCallback604291 streamListener = new TrackInfoItemCallback604291(this, item);
							MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
							loadTask = fetchTask;
							fetchTask.execute(item.uri);
						} else {
							fetchTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						// ---- File ----
						pendingTrack = item;
						TrackInfoReadyCallback604291 listener = new TrackInfoReadyCallback604291(this, item);
						if (item.isAsset()) {
							// Asset
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							loadTask = assetTask;
							try {
								// Assets are opened under the playlist's asset folder when one is
								// set: folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String fullPath = item.uri;
								if (playlist != null) {
									String audioFolder = playlist.assetFolder;
									if (audioFolder != null && !"".equals(audioFolder)) {
										fullPath = audioFolder + "/" + fullPath;
									}
								}
								AssetFileDescriptor afd = getAssets().openFd(fullPath);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								loadTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new TrackInfoFallbackRunnable604291(this, item));
								}
							}
						} else {
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
							loadTask = remoteTask;
							remoteTask.execute(item.uri);
						}
					}
				} else {
					// With no pending track, for example after a recreation that lost it, an error
					// runnable is posted instead of a fetch.
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable604291(this));
					}
				}
			}
			break;
			default:
				break;
		}
	}

	// -------------- onactivityresult ------------


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen closes, the permission is checked again and, when
		// granted with a pending action and track, the flow continues to the storage permission; a
		// refusal clears the pending values.
		switch (requestCode) {
		case REQUEST_MODIFY_SETTINGS:
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestPermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// -------------- Set as ringtone ------

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Checks come in order: external storage mounted, a valid index, not a live stream, and a
	 * phone for the ringtone type only. SetRingtoneService receives the item, the asset folder and
	 * the type; its result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type) {
		if (!isStorageMounted()) {
			String unableToSet = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type));
			Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {
				if (audioItem.trackType.isLiveStream()) {
					String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type));
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				} else {
					if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.fensaDex.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.fensaDex.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						setRingtoneIntent.putExtra("com.fensaDex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws, and the callers
	 * here pass only those three.
	 */
	private String ringtoneTypeLabel(int type) {
		String label;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts: title "T" with artist "A" and
	 * year "Y" gives "T (A, Y)". A web item adds a space and its uri, and an item without a title
	 * uses its uri alone. The result is always wrapped in the "listening to" string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String displayText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String titleString = title + " (";
					if (hasArtist) {
						titleString += artist;
						if (hasAlbum) {
							titleString += ", " + album;
						}
						if (hasYear) {
							titleString += ", " + year;
						}
					} else {
						if (hasAlbum) {
							titleString += album;
							if (hasYear) {
								titleString += ", " + year;
							}
						} else {
							if (hasYear) {
								titleString += year;
							}
						}
					}
					titleString += ")";
					title = titleString;
				}
				displayText = title;
				if (audioItem.isWebUrl()) {
					if (displayText.length() > 0) {
						displayText += " ";
					}
					displayText += audioItem.uri;
				}
			} else {
				String uriString = audioItem.uri;
				if (uriString != null && uriString.length() > 0) {
					displayText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, displayText);
	}

	@Override
	public void onClick(View view) {
			if (view != null) {
				final int id = view.getId();
				if (id == R.id.play) {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int index = 0;
						if (playlist != null) {
							index = playlist.getCurrentIndex();
						}
						intent.putExtra("com.fensaDex.extra.TRACK_INDEX", index);
						intent.putExtra("com.fensaDex.extra.PLAYER_TYPE", 0);
						startService(intent);
						eventName();
						getActivityTitleForAnalytics();
					}
				} else if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else if (id == R.id.stop) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else if (id == R.id.prev) {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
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
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
				} else if (id == R.id.indicator_shuffle) {
					// The shuffle button toggles between the two modes and announces the new one
					// in a toast.
					Playlist.ShuffleMode mode = getPlaylistMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				} else if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode mode = getRepeatMode();
					// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					switch (mode) {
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
	 * Both results of SetRingtoneService are received but not acted on.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fensaDex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do when the ringtone was set
			} else if ("com.fensaDex.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not shown
			}
		}
	}

    /**
     * Before the menu exists the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshItem() {
	    if (refreshItem != null) {
		    MenuItemCompat.expandActionView(refreshItem);
		    startProgressWhenReady = false;
	    } else {
		    startProgressWhenReady = true;
	    }
    }

    /**
     * Clears the deferred flag even when the item does not exist, so a late-created menu shows no
     * spinner.
     */
    private void hideRefreshItem() {
	    if (refreshItem != null) {
		    MenuItemCompat.collapseActionView(refreshItem);
	    }
	    startProgressWhenReady = false;
    }

    /**
     * Reads the seek bar fresh each time. While the service plays this list it enables the bar,
     * sets max to the duration and shows positions, where -1 displays as 0:00, and starts the
     * one-second updater when playing. Otherwise it disables and zeroes everything, shows "no
     * track", stops blinking and redraws the rows.
     */
    private void updateSeekBar() {

	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is refreshed from the service only when no title view is cached,
					// no status is recorded, or the status is the "no track" placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String timeStr = TimeFormatter.format(seekPosition);
						setCurrentTime(timeStr);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalMilis = audioService.getDuration();
					if (totalMilis != -1) {
						String totalStr = TimeFormatter.format(totalMilis);
						setTotalTime(totalStr);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each call; user drags seek the service only while
				// it plays this list, though the time label follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							// Update audio service position
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								// Update display
								String timeStr = TimeFormatter.format(progress);
								setCurrentTime(timeStr);
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; blinkVisible records
	 * which state comes next.
	 */
	private BlinkTimer blinker = new BlinkTimer (new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the thread that created the activity;
	 * fetchTrackInfo and onPrepareDialog post their dialog work through it.
	 */
	private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms while the service is playing and stops on its own once playback
     * stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int milis = audioService.getCurrentPosition();
					if (milis != -1) {
						seekBar.setProgress(milis);
						String timeStr = TimeFormatter.format(milis);
						setCurrentTime(timeStr);
					} else {
						seekBar.setProgress(milis);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR; a NOT_LOADED answer
     * makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.fensaDex.Audio604291.PlaylistManager.action.LOAD", null, this, Audio604291_PlaylistManager.class);
		intent.putExtra("com.fensaDex.PlaylistManager.extra.FILENAME", "Audio604291_playlist.json");
		intent.putExtra("com.fensaDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }

    private void savePlaylist() {
	    Intent intent = new Intent("com.fensaDex.Audio604291.PlaylistManager.action.SAVE", null, this, Audio604291_PlaylistManager.class);
	    intent.putExtra("com.fensaDex.PlaylistManager.extra.FILENAME", "Audio604291_playlist.json");
	    // The playlist goes to the manager through its static setter, not the intent, so it must
	    // be set before the service is started.
	    Audio604291_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
    }

	// Hands the given playlist to the player service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers pass the playlist field itself. If the service holds a different list that is
		// not the same playlist, nothing is handed over. Otherwise the service's current track is
		// located in the new list, first from its own index, then by item, then by uri, and set as
		// current when valid.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOfItem(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied to the new list whenever the service held
				// a list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    // matchList is computed against the old playlist before it is replaced: it is true
		    // when the service had no list or the same one. The saved modes override those stored
		    // with the loaded list, the list is synced, shown and saved back, and a match also
		    // hands it to the service directly.
		    if ("com.fensaDex.Audio604291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    boolean matchList = false;
			    if (audioService != null) {
				    Playlist queuePlaylist = audioService.getPlaylist();
				    if (queuePlaylist == null || queuePlaylist.isSamePlaylist(playlist)) {
					    matchList = true;
				    }
			    }
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			    // The loaded playlist is handed over by the playlist manager, not inside the intent
			    Playlist loadedPlaylist = Audio604291_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (matchList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
		    } else if ("com.fensaDex.Audio604291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    // We did not receive a playlist
			    expandPlaylist();
		    } else if ("com.fensaDex.Audio604291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			    // Same as the loaded case, but without the save: expandPlaylist already asked the
			    // manager to save after expanding. The refresh spinner is hidden even when no
			    // playlist came back.
			    boolean matchList = false;
			    if (audioService != null) {
				    Playlist queuePlaylist = audioService.getPlaylist();
				    if (queuePlaylist == null || queuePlaylist.isSamePlaylist(playlist)) {
					    matchList = true;
				    }
			    }
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			    // The expanded playlist is handed over by the playlist manager, not inside the intent
			    Playlist loadedPlaylist = Audio604291_PlaylistManager.getCurrentPlaylist();
			    if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
				    refreshPlaylistView();
				    updateShuffleIndicator(getPlaylistMode());
				    updateRepeatIndicator(getRepeatMode());
					if (matchList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
		    } else if ("com.fensaDex.Audio604291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			    // Nothing to do once the playlist is saved
		    } else if ("com.fensaDex.Audio604291.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Error
				String statusStr = intent.getStringExtra("com.fensaDex.PlaylistManager.extra.STATUS");
				// The status name goes through valueOf, so an unknown name throws; only an
				// expansion error changes the UI, by hiding the spinner.
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
		    }
		}
    }

	/**
	 * Exactly one of play and pause is visible: pause only when the service is playing and it is
	 * playing this playlist.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean isPlayingMedia = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingMedia) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingMedia) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current drawable and uses the accent tint; sequential and any other
	 * value reset the icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Repeat one switches to its own icon; repeat all keeps the plain icon, and both end with the
	 * accent tint. Off and any other value use the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * One Toast is created lazily and reused, its text replaced on each call.
	 */
	private Toast toast = null;
	private void showToast(String string) {
		if (string != null && string.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(string);
				toast.show();
			}
		}
	}

	private void setTotalTime(String string) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(string);
		}
	}

	private void setCurrentTime(String string) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}

	private void setTrackTitle(String string) {
		// statusText is recorded even when the title view is missing, so onSaveInstanceState still
		// stores it.
		statusText = string;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(string);
		}
	}

	/**
	 * The label is forced visible so stopping mid-blink does not leave the time hidden; without a
	 * cached label the blinker is not stopped.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * A cache entry counts as valid only when the bound cache service maps its file name to a file
	 * that exists on disk.
	 */
	private boolean isValidCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist. The state
	 * name is parsed with valueOf, and every state change ends by redrawing the rows, so their
	 * playing markers stay current.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// We're not listening to our own playback
				return;
			}
			if ("com.fensaDex.broadcast.STATE_CHANGED".equals(action)) {

				String stateStr = intent.getStringExtra("com.fensaDex.extra.STATE");

				intent.getIntExtra("com.fensaDex.extra.PLAYER_TYPE", 0);

				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateStr);
				switch (playerState) {
					case Preparing: {
						// Media player is being prepared
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and resets the position to
						// zero.
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlink();
						// A stopped player blanks the title unless it already shows the "no track"
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing: {
						updateSeekBar();
						updatePlayButtons(true);
						stopBlink();
						break;
					}
					case Paused: {
						updatePlayButtons(false);
						startBlink();
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fensaDex.broadcast.POSITION_CHANGED".equals(action)) {
				// Media player position changed
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fensaDex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeStr = TimeFormatter.format(seekPosition);
					setCurrentTime(timeStr);
				}
			} else if ("com.fensaDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Media player now-playing text changed
				String titleString = intent.getStringExtra("com.fensaDex.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the placeholder; a non-empty one is blanked
				// while the service reports Stopped, matching the Stopped case above.
				if (titleString == null || titleString.length() == 0) {
					titleString = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					titleString = "";
				}
				setTrackTitle(titleString);
			} else if ("com.fensaDex.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do on a track change
			} else if ("com.fensaDex.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.fensaDex.extra.ERROR_MESSAGE");
				if (errorString != null) {
					setTrackTitle(errorString);
				}
			}
		}
	}

	/**
	 * Any of the three cache broadcasts, loaded, downloaded or deleted, triggers a full resync.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheSync();
		}
	}

	/**
	 * A new task is created on every call because an AsyncTask can execute only once; the previous
	 * one is cancelled with interruption allowed.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new PlaylistCacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and the player state, on
	 * a background thread, reading the activity's fields directly. It returns whether any entry
	 * changed, and the loops stop early once cancelled.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio604291 activity;

		@Override
		protected final Boolean doInBackground(Void[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = CachePolicy.isCacheAllowed();
				boolean autoEnqueue = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean listsAreSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list, the current track is compared against
					// an empty item instead of the service's current one.
					AudioItem queueTrack = listsAreSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uriString = item.uri;
						boolean isCurrent = item.matches(queueTrack);
						if (activity.audioCacheService.hasItem(uriString)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
							// Pinned entries whose cached file is gone, or whose caching is no
							// longer allowed, are unpinned. Downloaded but unpinned entries are
							// pinned when their file is valid and otherwise reset to NONE.
							if (cacheItem.pinned) {
								// This track is pinned
								if (!(cacheAllowed && activity.isValidCachedFile(cacheItem.fileName))) {
									activity.audioCacheService.setPinned(uriString, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAllowed && activity.isValidCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setPinned(uriString, true);
								} else {
									activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, queued tracks that can be downloaded start
							// downloading. A track marked PLAYING or STREAMING that is not the
							// service's current one is reset to STOPPED.
							if (autoEnqueue && cacheState == CacheItem.CacheState.QUEUED) {
								// Start downloading tracks that are queued but not started
								if (item.isDownloadable() && !item.trackType.isLiveStream()) {
									activity.audioCacheService.downloadIfNeeded(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!listsAreSame || !isCurrent)) {
								// The track is marked as playing but is not the current one
								activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's entry follows the player: STREAMING or PLAYING while
						// it plays, PAUSED when paused; in any other state it is left unchanged.
						if (listsAreSame && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(uriString, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(uriString, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setState(uriString, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				} else {
					// Without a service only the pin and downloaded-file checks run; play states
					// are not touched.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uriString = item.uri;
						if (activity.audioCacheService.hasItem(uriString)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
							if (cacheItem.pinned) {
								if (cacheAllowed && activity.isValidCachedFile(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setPinned(uriString, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheAllowed && activity.isValidCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setPinned(uriString, true);
								} else {
									activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The rows are redrawn only for a finished, uncancelled pass that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
