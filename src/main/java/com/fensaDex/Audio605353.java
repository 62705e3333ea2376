/*
 * Drives an audio playlist screen: it builds or requests a playlist, shows it in a RecyclerView,
 * and forwards play, pause, seek, shuffle and repeat choices to a bound AudioService while
 * mirroring that service's state in the player bar. onStart binds the player and cache services
 * and registers four local broadcast receivers, and onStop undoes each of those bindings and
 * registrations, saving an expandable playlist first. Loading and expansion run in
 * Audio605353_PlaylistManager and come back as broadcasts that replace the playlist field and pass
 * it to the service. A long-press context menu offers sound settings, sharing, a track info dialog
 * and cache actions, and a CacheSyncTask brings cache entries in line with files and player state
 * in the background.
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
 * This activity is the click listener for every player bar button, routed by view id in onClick,
 * and it is passed to the PlaylistAdapter constructor in updatePlaylistView so that row taps and
 * row long-presses come back here as onTrackItemClick and onCreateTrackContextMenu.
 */
public class Audio605353 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    
    private static boolean enabled = true;

    /** ParentChecker. */
    private static AndromoActivity.ParentNavigationHelper parentChecker = new AndromoActivity.ParentNavigationHelper();

    @Override
    protected boolean isParentReachable() {
    	// The helper is a static shared by all instances of this activity; the string argument is
    	// passed through exactly as written.
    	return parentChecker.isParentReachable(this, "material");
    }

    /** The parent className and packageName. */
    @Override
    public String[] getParentClassNamesArray() {
    	// The parent screens come from a string-array resource, so the list can change without
    	// touching this class.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	/** Get the string resource for the activity's title. */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio605353_activity_title);
	}

	/** Get the string for the activity type. */
	@Override
	protected String getActivityTypeForAnalytics() {
		// A fixed type label, unlike the title, which comes from a localized string resource.
		return "Audio";
	}
    
    /**
     * Package-visible name of the saved playlist file. It is sent with load, save and expand
     * requests and to createLoadIntent on the download-and-play path, so all of these read and
     * write the same file.
     */
    static final String PLAYLIST_JSON_FILENAME = "Audio605353_playlist.json";

	/** Context menu groups, passed as the group id to add(). */
	private static final int CTM_SET_RINGTONE_GROUP          = 1;
	/**
	 * The group ids double as switch keys in onContextItemSelected. The three sound groups, 1, 2
	 * and 3, are also passed as permission request codes and read back in
	 * onRequestPermissionsResult, so they must stay distinct from each other and from other
	 * request codes.
	 */
	private static final int CTM_SET_NOTIFICATION_SOUND_GROUP= 2;
	private static final int CTM_SET_ALARM_SOUND_GROUP       = 3;
	private static final int CTM_SHARE_GROUP                 = 4;
	private static final int CTM_TRACK_INFO_GROUP            = 6;
	private static final int CTM_DOWNLOAD_GROUP              = 11;
	private static final int CTM_DOWNLOAD_ONLY_GROUP         = 12;
	private static final int CTM_CANCEL_DOWNLOAD_GROUP       = 13;
	private static final int CTM_PLAY_ON_PLAYER1_GROUP       = 14;
	/**
	 * Handled together with PLAYER1 in onContextItemSelected; both play the tapped index through
	 * playTrackAtIndex, and only the PLAYER1 entry is added by onCreateTrackContextMenu.
	 */
	private static final int CTM_PLAY_ON_PLAYER2_GROUP       = 15;
	private static final int CTM_PAUSE_GROUP                 = 16;
	private static final int CTM_STOP_GROUP                  = 17;
	private static final int CTM_RESET_POSITION_GROUP        = 18;
	private static final int CTM_DELETE_FROM_CACHE_GROUP     = 19;

	/** Dialog ids. */
	private static final int DIALOG_TRACK_INFO                 = 2;
	/**
	 * Managed-dialog ids used with showDialog, onCreateDialog and onPrepareDialog: 2 is the track
	 * info dialog, and 3 is the progress dialog shown while metadata is fetched.
	 */
	private static final int DIALOG_WAITING_FOR_METADATA_CHECK = 3;

	/** Request code for the Manage Write Settings screen. */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS   = 50;
	
    /** Context menu elements. */
    private boolean ringtoneOptionEnabled                = true;
    /**
     * These flags gate both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on the matching group; shareMenuEnabled separately decides
     * whether the action bar share item is kept.
     */
    private boolean notificationOptionEnabled            = true;
    private boolean alarmOptionEnabled                   = true;
    private boolean shareOptionEnabled                   = true;
    private boolean shareMenuEnabled                     = true;

    /**
     * Current sound permission code so we can handle it in
     * onRequestPermissionsResult() and onActivityResult().
     */
    private int pendingAction                            = -1;
    /**
     * A value of -1 means no sound request is waiting. Both fields are set together before a
     * permission prompt and reset together once the request finishes, is refused or is cancelled,
     * because the answer arrives later in onRequestPermissionsResult or onActivityResult and
     * carries no item index of its own.
     */
    private int pendingItemIndex                         = -1;

    
    /** Stuff for the playlist's list. */
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListState and restoreListScroll to record and reapply the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    
    /** App name index, if any, saved per instance. */
    int appNameIndex                                     = -1;

	/** True if the playlist can be expanded. */
	private boolean playlistExpandable;

	/** If true, play the first track once the playlist is ready. */
	private boolean autoPlayPending;

    /** True while the activity is being re-created after a configuration change. */
    private boolean retainingConfig;
    
    /** The refresh item on the action bar. */
    private MenuItem refreshItem;

    /**
     * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshItem is found. It is kept in the saved-state bundle so a
     * recreated activity still shows the spinner.
     */
    private boolean startProgressWhenReady;

    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item when this is true
     * and removes it otherwise. Saved across configuration changes.
     */
    private boolean needRefreshAction;

    /** Player type. */
    private PlayerType playerType                        = PlayerType.STREAM;

    /** A toast used to display information about the current operation. */
    private Toast toast                                  = null;

    /** If true, we're blinking the "Paused" indicator. */
    private boolean blinkOn                              = false;

    /** The handler used to run runnables in our UI thread, e.g. to update the UI. */
    private final Handler handler                        = new Handler();
    
    /** The current rotation: SURFACE_ROTATION_0, 90, 180, or 270. */
    private int displayRotation                          = -1;

    /** The current playlist. Could be over in the PlaylistManager. */
    private Playlist playlist;

    /** The playlist loader; cleared when the cache service disconnects. */
    private PlaylistLoader playlistLoader;

    /** The UI tint for text and playback buttons. */
	private int tintColor                                = 0xdfffffff;
	/**
	 * Both tints start as the same semi-transparent white with alpha 0xdf; applyThemeColors
	 * replaces them from the toolbar theme or the toolbar swatch, and the dim one is used for
	 * shuffle and repeat when those modes are off.
	 */
	private int dimTintColor                             = 0xdfffffff;
		
    /**
     * Requested track to play after the playlist is loaded.
     * If >=0, autoplay this track.
     */
    private int autoPlayTrack                            = -1;

    /** True if we called bindService(). */
    private boolean serviceBound                         = false;

    /** Reference to the player service. */
    private AudioService audioService;

    /** True if we have requested, but not yet established, a connection with
     *  the service.
     */
    private boolean bindRequested                        = false;
    
    /** Connection to the audio player service. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the code below checks
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
        	audioService = (AudioService) binder.serviceReference.get();
            // serviceBound is set before refreshPlaybackUi so any rebind decision made during that
            // refresh sees the live connection.
            serviceBound = true;
            
            // Update the player.
            refreshPlaybackUi();

            // resume the ui
            if (audioService != null) {
                // If the service is paused on this activity's playlist, the blinking time display
                // starts so a freshly created screen shows the paused state at once.
                if (isPlayingThisPlaylist()) {
                	AudioService.PlayerState state = audioService.getState();
                	if (state == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Update the service's playlist and queue the pending play request.
        	if (playlist != null && audioService != null) {
        		Playlist serviceList = audioService.getPlaylist();
        		// Three cases: a service with no or an empty playlist gets this one without
        		// autoplay; a service holding the same playlist is adopted, so the list shows the
        		// service's own copy with its current track; a service holding a different
        		// non-empty playlist is left untouched.
        		if (serviceList == null || serviceList.size() == 0) {
        			// No playlist in the service -- apply this activity's playlist.
        	        audioService.setPlaylist(playlist);
        	        audioService.startPosition = 0;
        			audioService.setAutoPlay(false);
        		} else {
        			if (playlist.isSamePlaylist(serviceList) == true) {
           				// Taking the service's object makes the activity and the service share one
           				// playlist instance, so later index changes from either side are seen by
           				// both.
           				playlist = serviceList;
            	       	audioService.startPosition = 0;
               			audioService.setAutoPlay(false);
                   		
                   		// Update the list.
                   		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                   		if (a != null) {
                       		a.setPlaylist(serviceList);
                   		}
        			}
        		}

		        // Handle any pending track-number request, e.g. from user tapping track in list.
				if (autoPlayTrack >= 0) {
		        	playTrackAtIndex(autoPlayTrack);
		        	autoPlayTrack = -1;
		        	autoPlayPending = false;
				}
		        // Handle any pending request to play the first track.
		        else if (autoPlayPending) {
		        	playTrackAtIndex(0);
		        	autoPlayPending = false;
		        }
			}
    		// Indicators are refreshed on every connect, even without a playlist, since saved
    		// preferences take precedence in getPlaylistMode and getRepeatMode.
    		updateShuffleIndicator(getPlaylistMode());
    		updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared. audioService keeps its last value, and bindRequested
            // stays true, so onStop still unbinds.
            serviceBound = false;
        }
    };
    
    /** AudioCacheService. */
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected of cacheConnection and onStop or a disconnect; onStart
     * binds again only while it is false.
     */
    private boolean cacheBound;
    
    /**
     * Records the service. The cache index and cache file names are set as soon as it connects,
     * before this activity makes any other call on it; then the cache entries are synced.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio605353_cache.dat");
            // The first sync starts here rather than in onStart because it needs
            // audioCacheService, which exists only once this callback has run.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The loader is dropped together with the cache connection, as its field comment
			// describes.
			playlistLoader = null;
        }
    };

    /**
     * This BroadcastReceiver handles messages from the player service.
     */
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * each start after a stop registers once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * This BroadcastReceiver handles messages from the SetRingtoneService.
     */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
     * This BroadcastReceiver handles messages from the Audio605353_PlaylistManager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

	/** Last status text set for the top line in the UI. */
	private String statusText;

	/** Background color of the music controls. */
	private int toolbarColor;

	/** The timer used to "blink" the current time when paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
        	// Each tick shows or hides the current-time view according to blinkOn and then flips
        	// it, so the time is visible on every other tick; stopBlinking stops the timer and
        	// forces the view back to visible.
        	if (currentTimeView != null) {
	        	if (blinkOn) {
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	} else {
	        		currentTimeView.setVisibility(View.INVISIBLE);
	        	}
	        	blinkOn = !blinkOn;
	    	}
        }
    });

	/** Updates the position indicator while the track plays. */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs on the seek bar's message queue, reading the live position from the service on
			// each tick.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 is treated as unknown and the time label falls back to
					// 0:00; any other value is formatted with TimeFormatter.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The chain reposts itself every 1000 ms only while the service is playing.
					// Once playback pauses or stops it ends, and only refreshPlaybackUi posts it
					// again.
					if (audioService.isPlaying() == true) {
						// Only keep updating while the player is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/** The time view on the player UI. */
	private TextView totalTimeView;

	/** The time view on the player UI. */
	private TextView currentTimeView;

	/** The track title view on the player UI. */
	private TextView trackTitleView;

	/** The seek bar on the player UI. */
    private SeekBar seekBar;

	/** The play/pause buttons on the player UI. */
    private ImageButton playButton,
						pauseButton;
	
    @Override    
    protected void setContentView() {
        // audio_main holds the music_controls stub, the recycler, the content ad layout and the
        // player views looked up later.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Obtained before onStart, which registers all four receivers with it, and used again in
    	// onStop to unregister them.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio605353_activity_title);

        // Get the player layout.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
	        // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
	        // one from the stub; onToolbarSwatchReady later looks up R.id.music_controls and casts
	        // it to LinearLayout.
	        v.setLayoutResource(R.layout.music_controls);
	        v.setInflatedId(View.NO_ID);
	        View w = v.inflate();
	        if (w == null) { 
	        	v.setVisibility(View.GONE); // not found.
	        }
	    }

        // Connect player buttons.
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
        // Prev, next, shuffle and repeat are kept only as locals because onClick tells them apart
        // by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }
        
        // Make the list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change, which happens often through notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Save the app name index for the ContextMenu.
        if (appNameIndex == -1) {
			// -1 means not yet computed; the index is later passed to AccentHelper.getAppName for
			// share text when no track text is available.
			appNameIndex = AccentHelper.getAppNameIndex(this);
		}
        
        boolean restoringInfo = false;
        // Keys read here must match those written in onSaveInstanceState. restoringInfo becomes
        // true when the track info dialog was showing or a metadata fetch was in progress, and
        // that later changes the max age of the playlist load.
        if (savedInstanceState != null) {
        	// Restore state after a configuration change.  See onSaveInstanceState().
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	restoringInfo = showingTrackInfo;
        	// The key string is used as it stands and must stay identical to the one written in
        	// onSaveInstanceState.
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackYear = savedInstanceState.getString("TrackInfoYear");
    		trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			// The restored status line is written back to the track title view right away,
    			// before the service connects.
    			setStatusText(statusText);
    		}
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
   			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
   			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get any values set by the service when its Notification is clicked.
        Intent intent = getIntent();
    	if (intent != null) {
    		// The launching intent may name a track index; the -1 default means none. A value of 0
    		// or more is played once both the service and the playlist are ready.
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false); 
    	}

        autoPlayPending = false;
        
    	// If the manager is already loading or expanding, this instance only waits for its
    	// broadcast. Expandability is recomputed only on a fresh start because a restore has
    	// already read it from the bundle.
    	if (Audio605353_PlaylistManager.isLoadingOrExpanding(
				this)) {
			if (savedInstanceState == null) {
	            playlistExpandable = Playlist.isExpandable(this, R.array.Audio605353_track_types, R.array.Audio605353_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio605353_PlaylistManager.isExpanding(this)) {
				// Starts or queues the spinner so an expansion in progress stays visible after
				// recreation.
				startRefreshSpinner();
			}
        } else {
			// Check if this playlist can be expanded.
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio605353_track_types, R.array.Audio605353_track_files);
			// Expandable playlists arrive from the manager as PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED. The max age is in milliseconds.
			if (playlistExpandable) {
				// When the track info dialog is not being restored, the saved playlist is accepted
				// if it is under DAY_IN_MILLIS old, which is 86,400,000 ms; while restoring the
				// dialog, a max age of 0 is passed instead.
				needRefreshAction = true;
				if (!showingTrackInfo && (restoringInfo == false)) {
					// Reload only if the saved playlist is older than 24 hours.
					requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);					
				} else {
					requestPlaylistLoad(0);
				}
			} else {
				// Create a non-expandable playlist from the files, titles, descriptions and type arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio605353/playlist_3"; 
				// The expander returned by addTracksFromResources replaces the local one so that
				// the settings below apply to the instance that builds.
				expander = expander.addTracksFromResources(this, R.array.Audio605353_track_files, R.array.Audio605353_track_titles, R.array.Audio605353_track_descriptions, R.array.Audio605353_track_types);
				expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				// The playlist is built after shuffle and repeat modes are set, so it starts with
				// the saved preferences.
				playlist = expander.build();
	            updatePlaylistView();
	        }
        }
    	
        // Make the volume buttons control the STREAM_MUSIC volume in this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
 
        // Setup ad.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Get rotation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
        	// The rotation is recorded once per creation from the default display.
        	displayRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
	}

	/**
	 * -1 is a sentinel for reading the tint from the toolbar theme; since -1 equals 0xffffffff, an
	 * opaque white argument also takes that branch.
	 */
	private void applyThemeColors(int tintColor) {
		if (tintColor == -1) {
			// Try to get the icon color from the toolbar theme, if any.
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// A theme id of 0 means no toolbar theme attribute, and then the previous tint is
			// kept.
			if (theme != 0) {
				this.tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, theme));
			}
		} else {
			this.tintColor = tintColor;
		}

		// The dim tint defaults to the full tint and is replaced by the theme's secondary text
		// colour when a toolbar theme exists.
		this.dimTintColor = this.tintColor;

		// Dimmed color for the unselected shuffle and repeat icons.
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			dimTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, theme), this.tintColor);
		}
		
		// Colorize the player controls.
		ImageView play = (ImageView) findViewById(R.id.play);
		// Play, pause, prev, next and the three text views get the full tint; shuffle and repeat
		// start dim, and updateShuffleIndicator and updateRepeatIndicator later switch them by
		// mode.
		if (play != null) {
			play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(this.tintColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(this.tintColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
		}
		t = (TextView) findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(this.tintColor);
		}
	}
	
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
    	// A background of -1 means the swatch gave no colour and the controls keep their
    	// background; the tint is applied either way, and a tint of -1 falls back to the theme.
    	if (backgroundColor != -1) {
	    	toolbarColor = backgroundColor;
	    	// The cast relies on the root of the inflated music_controls layout being a
	    	// LinearLayout with this id.
	    	LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	    	if (musicControls != null) {
	    		musicControls.setBackgroundColor(toolbarColor);
	    	}
    	}
    	
    	applyThemeColors(tintColor);
    }
    
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	public void onStart() {
		super.onStart();

		// The player type is reread on every start so a change made elsewhere while stopped takes
		// effect.
		playerType = PodcastPreferences.getPlayerType(this);
        
        // bindRequested stops a second bindService while the first connection is still pending;
        // playTrackAtIndex also sets it, and only onStop clears it.
        if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent intent = new Intent("com.fensaDex.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fensaDex.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound with the player.
		if (cacheBound == false) {
			// The cache binding has no pending flag: cacheBound stays false until the connection
			// callback runs, and onStop unbinds cacheConnection unconditionally.
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver) {
			// Only these five actions with the DEFAULT category reach AudioServiceReceiver through
			// the local broadcast manager.
			IntentFilter filter = new IntentFilter(
					"com.fensaDex.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fensaDex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fensaDex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fensaDex.Audio605353.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fensaDex.Audio605353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fensaDex.Audio605353.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fensaDex.Audio605353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fensaDex.Audio605353.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}

        // Refreshing here covers a service that was still bound from before, since no connect
        // callback will fire in that case.
        refreshPlaybackUi();
    }

    
    /**
     * Registered for the ringtone-set and error broadcasts; it takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.fensaDex.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		// Nothing to do.  
        	} else if ("com.fensaDex.SetRingtoneService.ERROR".equals(action)) {
        		// Nothing to do.  
        	}
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces this activity's, a
     * not-loaded result starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.fensaDex.Audio605353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistMatchesService;
        		// Computed against the outgoing playlist before it is replaced. No service gives
        		// false, a service with no playlist gives true, and a service playlist gives true
        		// only if isSamePlaylist matches.
        		if (audioService == null
        				|| audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) != true) {
        			// No service, or the service has a playlist that's not the same as this activity's.
        			playlistMatchesService = false;
				} else {
					playlistMatchesService = true;        			
				}
				
	            // Modes are read before the swap, so when preferences are unavailable they come
	            // from the outgoing playlist and carry over to the new one.
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.ShuffleMode playlistMode = getPlaylistMode();
	            
				// Take the playlist loaded by Audio605353_PlaylistManager.
				Playlist p = Audio605353_PlaylistManager.getCurrentPlaylist();
				if (p != null) { 
					playlist = p;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = playlistMode;

					// The service takes the new playlist only after its current track and state
					// have been carried into it by playerSetPlaylist.
					playerSetPlaylist(playlist);

					updatePlaylistView();
		     		updateShuffleIndicator(getPlaylistMode());
		    		updateRepeatIndicator(getRepeatMode());

		    		// The freshly loaded playlist, now carrying the current modes and index, is
		    		// written back through the manager.
		    		savePlaylist();

					// For a matching or empty service, the new playlist is handed over again and
					// the start position reset to 0.
					if (playlistMatchesService) {
						audioService.setPlaylist(playlist);
			            audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// Resumes the paused blink, because the new playlist object may now be the one
					// the service is playing.
					if (audioService != null) {
	                    if (isPlayingThisPlaylist()) {
	                    	AudioService.PlayerState state = audioService.getState();
	                    	if (state == AudioService.PlayerState.Paused) {
	                            if (blinkTimer != null) {
	                                blinkTimer.start();
	                            }
	                    	}
	                	}
					}
				}
        	} else if ("com.fensaDex.Audio605353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// Run the expander for the first time.
				expandPlaylist();        
        	} else if ("com.fensaDex.Audio605353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED, but with no save, since expandPlaylist asked the
				// manager to save after expanding, and no player refresh. The spinner stops
				// whether or not a playlist arrived.
				boolean playlistMatchesService;
        		if (audioService == null
        				|| audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) != true) {
        			// No service, or the service has a playlist that's not the same as this activity's.
        			playlistMatchesService = false;
				} else {
					playlistMatchesService = true;        			
				}

	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.ShuffleMode playlistMode = getPlaylistMode();
	            
				// Take the playlist expanded by Audio605353_PlaylistManager.
				Playlist p = Audio605353_PlaylistManager.getCurrentPlaylist();
				if (p != null) { 
					playlist = p;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = playlistMode;

					playerSetPlaylist(playlist);

					updatePlaylistView();
		     		updateShuffleIndicator(getPlaylistMode());
		    		updateRepeatIndicator(getRepeatMode());

					if (playlistMatchesService) {
						audioService.setPlaylist(playlist);
			            audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
        	} else if ("com.fensaDex.Audio605353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        		// Nothing to do.
        	} else if ("com.fensaDex.Audio605353.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for a string that names no
				// PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
				String s = intent.getStringExtra("com.fensaDex.PlaylistManager.extra.STATUS");
				if (s != null) {
	            	PlaylistStatus status = PlaylistStatus.valueOf(s);
	    			switch (status) {
	    			case ERROR_SAVING:
	    				break;
	    			case ERROR_EXPANDING:
	    				stopRefreshSpinner();
	    				break;		
	    			case ERROR_LOADING:
	    				break;
	    			default:
	    				break;
	    			} 
				}
        	}
        } // End onReceive().
	} // End PlaylistManagerReceiver class.

	/**
	 * Every loaded, downloaded or deleted broadcast from the cache service restarts the sync, and
	 * startCacheSync cancels any sync still running.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	startCacheSync();
        } // End onReceive().
	}
    
    
    /**
     * This BroadcastReceiver handles messages from the player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// Broadcasts are ignored unless the service is playing this activity's playlist,
				// so the player bar only follows the service for its own playlist.
				if (isPlayingThisPlaylist() == false) {
					return;
				}

				if ("com.fensaDex.broadcast.STATE_CHANGED".equals(action)) {
					// valueOf throws for a null or unknown state string.
					String state = intent
							.getStringExtra("com.fensaDex.extra.STATE");
					intent.getIntExtra("com.fensaDex.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlayerState.valueOf(state)) {

					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and resets position and time to
						// 0:00 before audio starts.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so it may need to be found again here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the status line is blanked, except when it already shows the
						// no-track text.
						if (statusText != null
								&& statusText.equals(getString(R.string.no_track)) == false) {
							setStatusText("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					default:
						break;
					} // End switch (state).

					// Every state change redraws the rows so per-row play indicators follow the
					// service.
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else if ("com.fensaDex.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Update the seek bar and time indicators.
					if (seekBar != null) {
						// A missing position extra gives 0, which resets both bar and label.
						int currentPosition = intent.getIntExtra(
								"com.fensaDex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter
								.format(currentPosition));
					}
				} else if ("com.fensaDex.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("com.fensaDex.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no-track string. Non-empty text that arrives while
					// the service is stopped is blanked unless the line currently reads no-track;
					// for example, a stopped service with a blank status line stays blank.
					if (text == null || text.length() == 0) { // Set default
																// text ("No
																// Track
																// Loaded").
						text = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false) {
						text = "";
					}
					setStatusText(text);
				} else if ("com.fensaDex.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.fensaDex.broadcast.ERROR".equals(action)) {
					// Error messages replace the status line; a missing message leaves it as it
					// is.
					String s = intent
							.getStringExtra("com.fensaDex.extra.ERROR_MESSAGE");
					if (s != null) {
						setStatusText(s);
					}
				}
        } // End onReceive().
	} // End AudioServiceReceiver class.

    /** Track info fields shown in the track info dialog. */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;

	/** The AudioItem used to get track info in the background. */
	AudioItem trackInfoItem;

	/** The track info task -- an instance of several different AsyncTasks. */
	TrackInfoTask loadingTask;

	/** The last URL checked for track info. */
	volatile String lastBadHtml;

	/** If the Track Info dialog is showing, this is the scroll position of the dialog's ScrollView. */
	int trackInfoScrollY;

    /**
     * Asks the manager service to load the saved JSON file, accepting it only if younger than
     * maxAge milliseconds; the outcome arrives through PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
    	Intent intent = new Intent("com.fensaDex.Audio605353.PlaylistManager.action.LOAD", null, this, Audio605353_PlaylistManager.class);
    			
    	intent.putExtra("com.fensaDex.PlaylistManager.extra.FILENAME", Audio605353.PLAYLIST_JSON_FILENAME);
    	intent.putExtra("com.fensaDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    	startService(intent);
	}
    
    /**
     * The playlist goes to the manager through its static current playlist, not the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
    	Intent intent = new Intent("com.fensaDex.Audio605353.PlaylistManager.action.SAVE", null, this, Audio605353_PlaylistManager.class);
    			
    	intent.putExtra("com.fensaDex.PlaylistManager.extra.FILENAME", Audio605353.PLAYLIST_JSON_FILENAME);
    	
    	Audio605353_PlaylistManager.setCurrentPlaylist(playlist);

    	startService(intent);
	}

    @Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked on restart: a status of EXPANDED starts a new
		// expansion, SAVED asks for a load with a one-day max age, and any other status does
		// nothing.
		if (playlistExpandable == true) {
			AdHelper.refreshAds();
	
			PlaylistStatus status = Audio605353_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);					
			}
		}
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
    
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
        super.onPause();

		// Save the list position.
		saveListState();
		
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingConfig = false;
	}

	@Override 
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout once the base class signals a
		// delayed load.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves only when the manager is neither saving nor expanding, so a running expansion's
		// own save is not overlapped.
		if (playlistExpandable == true && Audio605353_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}
		// The sync is cancelled so it does not keep working with a stopped activity; onPostExecute
		// skips the redraw once cancelled.
		if (cacheSyncTask != null) { 
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The player is unbound when a connection exists or is still pending, and both flags are
		// cleared so the next onStart binds afresh.
		if (serviceBound == true || bindRequested == true) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;				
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
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clear view references.
		trackTitleView = null;
		// Views are dropped here and looked up again on the next refresh or broadcast.
		seekBar = null;
		// Collapses the refresh item and clears startProgressWhenReady.
		stopRefreshSpinner();
	}

	@Override 
	public void onDestroy() {
		// A running track info task is cancelled so it cannot post a dialog after destruction.
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			// The item whose metadata is being fetched is kept so the fetch can resume after
			// recreation.
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog shows and its view exists; otherwise
		// onCreate reads the default of 0.
		if (showingTrackInfo) {
    		if (trackInfoView != null) {
    			View sv = trackInfoView.findViewById(R.id.scrollview);
    			if (sv != null) {
    				trackInfoScrollY = sv.getScrollY();
    				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    			}
    		}
    	}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		// Was refresh pending?
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		// Does the refresh item exist?
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		// Is the playlist expandable?
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// The status line is restored in onCreate before the service connects.
		savedInstanceState.putString("StatusText", statusText);
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds a playlist shell without adding tracks, with the same key and modes as the
	 * non-expandable path, and leaves it in the manager's static slot. The intent carries only
	 * resource ids and the file name, so the manager fills the tracks itself and saves when done.
	 */
	private void expandPlaylist() {
		// Expand and save the playlist.  The expanded playlist will be loaded later if necessary.
		Intent expandIntent = new Intent("com.fensaDex.Audio605353.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio605353_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio605353/playlist_3";
		expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio605353_PlaylistManager.setCurrentPlaylist(expander.build());
			
		expandIntent.putExtra("com.fensaDex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio605353_track_files);
		expandIntent.putExtra("com.fensaDex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio605353_track_titles);
		expandIntent.putExtra("com.fensaDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio605353_track_descriptions);
		expandIntent.putExtra("com.fensaDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio605353_track_types);
		expandIntent.putExtra("com.fensaDex.PlaylistManager.extra.FILENAME", Audio605353.PLAYLIST_JSON_FILENAME);
		expandIntent.putExtra("com.fensaDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		// Started last so the spinner shows while the expansion runs; the PLAYLIST_EXPANDED or
		// error broadcast stops it.
		startRefreshSpinner();
	}
	
    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
     * scroll position and, with both a playlist and a service, consumes any pending autoplay
     * request.
     */
    private void updatePlaylistView() {
    	// Bind the list to the adapter, or refresh the adapter if it's already bound.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter a = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio605353);
			recyclerView.setAdapter(a);
		} else {
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}
	
		restoreListScroll();
		
		if (playlist != null && audioService != null) { 
			if (autoPlayTrack >= 0) { 
	    		// The playlist has been loaded and a track was requested -- play it.
	    		boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
	    		
	    		// A requested track plays only when the service is stopped, or paused on a
	    		// different playlist; when it is playing, or paused on this playlist, the request
	    		// is dropped without playing.
	    		if (audioService.isStopped()) {
	    			playTrackAtIndex(autoPlayTrack);
	    		} else if (audioService.isPaused() && (playlistMatchesService == false)) {
	    			// Paused on another playlist -- start playback on this one.
	    			playTrackAtIndex(autoPlayTrack);
	    		}
	    		// Cleared whether or not it played, so the same request never fires twice.
	    		autoPlayTrack = -1;
			} else if (autoPlayPending) { 
				// The playlist has been loaded -- play the first track.
				boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() == true) {
	    			playTrackAtIndex(0);
	    		} else if (audioService.isPaused() && (playlistMatchesService == false)) {
	    			// Paused on another playlist -- start playback on this one.
	    			playTrackAtIndex(0);			
	    		}
	    	} else {
	    		// Nothing was requested, so the pending flags are left as they are.
	    		return;
	    	}
    		// Reached after either request branch, so a first-track request cannot follow a
    		// specific-track request.
    		autoPlayPending = false;
		}
    }
	
	@Override
	public final void onTrackItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

        playTrackAtIndex(position);
		
		// Event.
		getEventName();
		
		// Screen
		getActivityTitleForAnalytics();
	}

	// Plays the track at the given playlist position.
	private void playTrackAtIndex(int trackIndex) {
		if (playlist != null) {
	        // The current index moves even when nothing can play, so the list can show the
	        // selection before the service connects.
	        playlist.setCurrentIndex(trackIndex);
		}
	
		// Get the track.
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (a != null) {
			// The track comes from the adapter, so without an adapter nothing plays even though
			// the current index has changed.
			trackItem = a.getItem(trackIndex);
		}
            
		// Needs both a track and a service: the service receives this playlist and then a play
		// intent carrying the index.
		if (trackItem != null && audioService != null) {
	    	audioService.setPlaylist(playlist);
	        audioService.startPosition = 0;
			audioService.setAutoPlay(false);
           	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	intent.putExtra("com.fensaDex.extra.TRACK_INDEX", trackIndex);
       		startService(intent);

       		// Release the reference to the TextView so it's looked up again.
       		trackTitleView = null;
			
           	// If the connection was lost, the same play intent is used to bind again and the UI
           	// refreshes from the connect callback; otherwise it refreshes at once.
           	if (serviceBound == false) {
    			bindRequested = true; 
    			bindService(intent, playerConnection, BIND_AUTO_CREATE);		           		
           	} else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named file. The list
	 * position uses getPreferences() instead, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		// Shuffle and repeat live in this named file shared across the app, unlike the list
		// position kept in the activity's own preferences.
		return getSharedPreferences(
				"com.fensaDex.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist, the indicator and the preference, in that
	 * order, then shows an optional toast; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

	    updateRepeatIndicator(repeatMode);
		
		// Save the preference.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The activity's playlist is shuffled first. The service's playlist is shuffled separately
	 * only when sharesOrderWith reports that it does not share the activity's order, so a shared
	 * order is not shuffled a second time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist(); 
		}
		
		if (p != null) {
			p.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) ||
					!p.sharesOrderWith(playlist)) {
					p.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(playlistMode);

		// Save the preference.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", playlistMode.name());
				edit.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The saved preference wins; readSavedRepeatMode returns null only when getPrefs does, and
	 * then the playlist, the service and finally OFF supply the mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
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
	 * Same order as getRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = readSavedPlaylistMode();
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * A missing key reads as OFF, not null; valueOf throws if the stored string names no constant.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
		
	private Playlist.ShuffleMode readSavedPlaylistMode() { 
		Playlist.ShuffleMode playlistMode  = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key reads as SEQUENTIAL; valueOf throws if the stored string names no
			// constant.
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return playlistMode;
	}
	
    private void restoreListScroll() {
    	// Restore the saved list position.
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
    	}
	}
	
    private void saveListState() {
    	if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when no row is fully visible
			// (NO_POSITION, -1); the playlist's player state and current index are saved
			// alongside.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition(); 
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
    	}
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The share item is kept and pinned to the action bar, or removed, according to
        // shareMenuEnabled.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
		if (shareMenuEnabled) {

			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// refreshItem is kept for the spinner methods. If a spinner was requested before the menu
		// existed, it starts now.
		if (needRefreshAction == true) {
			// The refresh spinner depends on refreshItem.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// Show it now if the playlist load is still in progress.
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        // Passes false to the base class's three-argument menu method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Each time the menu opens, the submenu entry for the current mode is checked. Any shuffle
		// mode other than SEQUENTIAL checks the on item, and an unknown repeat mode checks the off
		// item.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
	
				MenuItem item = null;
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				MenuItem item = null;
				switch (repeatMode) {
				case ONE_TRACK:
					item = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					item = subMenu.findItem(R.id.repeat_mode_all);
					break;
				case OFF:
				default:
					item = subMenu.findItem(R.id.repeat_mode_off);
					break;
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
		// Repeat items count as handled only with a playlist. The shuffle items never set handled,
		// so they also reach super.onOptionsItemSelected.
		boolean handled = false;
		switch (item.getItemId()) {
		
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
		
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
        case R.id.goto_current_track:
			// This item always shows the no-current-track toast and does not scroll the list.
			Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			if (toast != null) {
				toast.show();
			}
        	handled = true;
        	break;

		case R.id.refresh:
			// The list position is saved first so it can be restored when the expanded playlist is
			// bound.
			saveListState();
			expandPlaylist();

			// Event.
			getEventName();
			
			// Screen
			getActivityTitleForAnalytics();

			handled = true;				
			break;
            
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
			}
			handled = true;				
			break;
    	// Share text order: with a prepared service, the listening-to text of the now-playing line
    	// plus the URL for web items; otherwise the playlist's current item; if still empty, the
    	// app name.
    	case R.id.share: {
			String s = "";
			if (audioService != null && audioService.isPrepared()) {
				// audioService has an audio track.
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false) {
					s = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.isWebUrl()) {
					if (s.length() > 0) {
						s = s + " ";
					}
					s = s + trackItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				s = buildListeningText(playlist.getCurrentItem());
			}
			if (s.length() == 0) {
				s = getString(R.string.listening_to, AccentHelper.getAppName(this, appNameIndex));
			}
	        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	        sharingIntent.setType("text/plain");
	        sharingIntent.putExtra(Intent.EXTRA_TEXT, s);
	        startActivity(sharingIntent);

	        handled = true;				
	        break;
    	}
		default:
			break;
		}
		return (handled == true) || super.onOptionsItemSelected(item);
	}

	/** True if this Activity matches the player service's playlist. */
	private boolean isPlayingThisPlaylist() {
		// False whenever the service or the playlist is missing; otherwise isSamePlaylist decides.
		boolean match = false;
		if (audioService != null && playlist != null) {
			match = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return match;
	}

	/** Populate the context menu and set its header/title to the name of the item the user last tapped. */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu,
			int position) {
		// Each entry carries the row position as its item id, and onContextItemSelected reads it
		// back as the playlist index. An invalid position leaves the menu empty.
		if (playlist != null) {
			if (playlist.isValidIndex(position) == true) {
		        AudioItem trackItem  = playlist.getItem(position);
				if (trackItem != null) {
			        menu.setHeaderTitle(trackItem.title);	
			        menu.add(CTM_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			    } else {
		        	menu.setHeaderTitle(R.string.audio_context_menu_title);			
		        }
				// The ringtone entry needs the option flag and a device with a phone radio, or one
				// whose type can't be told.
				if ((ringtoneOptionEnabled == true) && (isPhoneDevice() == true)) {
					menu.add(CTM_SET_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationOptionEnabled == true) {
					menu.add(CTM_SET_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmOptionEnabled == true) {
					menu.add(CTM_SET_ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareOptionEnabled == true) {
					menu.add(CTM_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
				}
				// Cache actions: a remote file can be downloaded, and the playing track controlled.
				if (trackItem != null && trackItem.isDownloadable() && trackItem.trackType.isLiveStream() == false) {
					menu.add(CTM_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(CTM_DOWNLOAD_ONLY_GROUP, position, 0, R.string.audio_context_menu_download);
					menu.add(CTM_CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(CTM_PLAY_ON_PLAYER1_GROUP, position, 0, R.string.audio_context_menu_stream);
					menu.add(CTM_DELETE_FROM_CACHE_GROUP, position, 0, R.string.audio_context_menu_delete);
					// The two reset-position entries exclude each other: this one needs a cached
					// item that is not the current track of the playing playlist, and the later
					// one needs exactly that track.
					if (audioCacheService != null && audioCacheService.hasItem(trackItem.uri)
							&& (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) == false) {
						menu.add(CTM_RESET_POSITION_GROUP, position, 0, R.string.audio_context_menu_reset_play_count);
					}
				}
				if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
					menu.add(CTM_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
					menu.add(CTM_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
					menu.add(CTM_RESET_POSITION_GROUP, position, 0, R.string.audio_context_menu_reset_play_count);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = 0;
		String s;
		boolean handled = false;
		Intent sharingIntent = null;
		itemId = item.getItemId();
		// The item id is the row position, and an id of -1 goes straight to the base class.
		if (itemId == -1) { 
			handled = super.onContextItemSelected(item);
        } else {
	    	int group = item.getGroupId();
	        switch (group) {
	        
	        case CTM_SHARE_GROUP:
				if (shareOptionEnabled == true) {
					if (playlist != null) {
						// getItem is asked with the stored position; a null result shows the
						// could-not-get-item toast instead of sharing.
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							s = buildListeningText(trackItem);
							if (s.length() == 0) {
								s = getString(R.string.listening_to, AccentHelper.getAppName(this, appNameIndex));
							}
					        sharingIntent = new Intent(Intent.ACTION_SEND);
				            sharingIntent.setType("text/plain");
				            sharingIntent.putExtra(Intent.EXTRA_TEXT, s);
			        	} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, 
															  Toast.LENGTH_LONG);
							if (toast != null) {
								toast.show();
							}
			        	}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, 
														  Toast.LENGTH_LONG);
						if (toast != null) {
							toast.show();
						}
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
		        handled = true;				
	    		break;

	        case CTM_SET_RINGTONE_GROUP:
 				if (ringtoneOptionEnabled == true) {
					// Where writing system settings is not yet allowed,
					// requestWriteSettingsPermission leads to the settings screen and
					// onActivityResult resumes with requestSoundPermission; otherwise the storage
					// step follows directly.
					if (canWriteSettings()) {
	 					requestSoundPermission(CTM_SET_RINGTONE_GROUP, itemId);
	 				} else {
	 					requestWriteSettingsPermission(CTM_SET_RINGTONE_GROUP, itemId);
	 				}
	 			}
		        handled = true;				
	    		break;

	        case CTM_SET_NOTIFICATION_SOUND_GROUP:
 				if (notificationOptionEnabled == true) {
 					if (canWriteSettings()) {
	 					requestSoundPermission(CTM_SET_NOTIFICATION_SOUND_GROUP, itemId);
	 				} else {
	 					requestWriteSettingsPermission(CTM_SET_NOTIFICATION_SOUND_GROUP, itemId);
	 				}
	 			}
		        handled = true;				
	    		break;
	    		
	        case CTM_SET_ALARM_SOUND_GROUP:
 				if (alarmOptionEnabled == true) {
 					if (canWriteSettings()) {
	 					requestSoundPermission(CTM_SET_ALARM_SOUND_GROUP, itemId);
	 				} else {
	 					requestWriteSettingsPermission(CTM_SET_ALARM_SOUND_GROUP, itemId);
	 				}
	 			}
		        handled = true;				
	    		break;

	        // Stores the track and shows the waiting dialog; onPrepareDialog for that dialog
	        // starts the fetch.
	        case CTM_TRACK_INFO_GROUP:
				// Show a "waiting..." dialog while the metadata is fetched in the background.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						trackInfoItem = trackItem;
	    		        showDialog(DIALOG_WAITING_FOR_METADATA_CHECK);			
					}
				}
		        handled = true;				
		        break;
		        
	        // Uses the bound cache service when present; otherwise the service is started with a
	        // DOWNLOAD intent and AUTOPLAY false.
	        case CTM_DOWNLOAD_ONLY_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isDownloadable() && trackItem.trackType.isLiveStream() == false) {
						if (audioCacheService != null) {
							audioCacheService.downloadIfNeeded(trackItem.uri);
						} else {
							Intent intent = new Intent("com.fensaDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.fensaDex.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.fensaDex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
		        handled = true;				
				break;
			// Builds a PendingIntent that plays this index on AudioService once the download
			// completes. It carries the playlist id, the manager prefix, the title and a second
			// PendingIntent that loads the saved playlist file.
			case CTM_DOWNLOAD_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						if (trackItem.isDownloadable() && trackItem.trackType.isLiveStream() == false) {
							// Start the download and auto-play it when it's downloaded.
							int requestCode = IdGenerator.next();
							
							Playlist p = playlist;
							String playerTitle = trackItem.title;

							Intent downloadIntent = new Intent("com.fensaDex.audio.action.PLAY", null, this, AudioService.class);
							downloadIntent.putExtra("com.fensaDex.extra.TRACK_INDEX", itemId);
							downloadIntent.putExtra("com.fensaDex.extra.PLAYER_TYPE", 0);
							if (p != null) {
								downloadIntent.putExtra("com.fensaDex.extra.PLAYLIST_ID", p.playlistId);
							}
							downloadIntent.putExtra("com.fensaDex.extra.PLAYLIST_MANAGER_PREFIX", Audio605353_PlaylistManager.getActionPrefix());
							if (playerTitle != null && playerTitle.isEmpty() == false) {
								downloadIntent.putExtra("com.fensaDex.extra.TITLE", playerTitle);
							}
							Intent getPlaylistIntent = Audio605353_PlaylistManager.createLoadIntent(this, Audio605353.PLAYLIST_JSON_FILENAME);
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the load and play intents stay distinct.
							PendingIntent getPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), getPlaylistIntent, 0); 
							downloadIntent.putExtra("com.fensaDex.extra.PLAYLIST_LOAD_INTENT", getPlaylistPendingIntent);
							
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, downloadIntent, 0);
							if (pendingIntent != null) {
								// The bound cache service downloads directly; without it, the
								// download and the autoplay PendingIntent go to the service by
								// intent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(trackItem.uri, false, true, pendingIntent);						
								} else {
									Intent intent = new Intent("com.fensaDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.fensaDex.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.fensaDex.extra.AUTOPLAY", true);
									intent.putExtra("com.fensaDex.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);												
								}

								// Event.
								getEventName();
								
								// Screen
								getActivityTitleForAnalytics();
								
							} else {
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								if (toast != null) {
									toast.show();
								}						
							}
						}
					}
				}
		        handled = true;				
				break;	
				 	
			case CTM_CANCEL_DOWNLOAD_GROUP:
				// Cancelling needs a bound cache service; no intent fallback exists for it.
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
		        handled = true;				
				break;
				
			case CTM_PLAY_ON_PLAYER1_GROUP:
			case CTM_PLAY_ON_PLAYER2_GROUP:
				// The item id is the row position, so the tapped row is played.
				playTrackAtIndex(itemId);

				// Event.
				getEventName();
				
				// Screen
				getActivityTitleForAnalytics();
		        handled = true;				
				break;

			case CTM_PAUSE_GROUP:
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only on the current track of the playlist the service is
					// playing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				    	audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
			    	}
				}
		        handled = true;				
				break;

			case CTM_STOP_GROUP:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
		    	        audioService.startPosition = 0;
						audioService.setAutoPlay(false);
		    			startService(new Intent(audioService.getStopAction(), null, this,
		    				audioService.getClass()));
			    	}
				}
		        handled = true;				
				break;
				
			case CTM_RESET_POSITION_GROUP:
				if ((audioService != null) && (playlist != null)) {
					boolean reset = false;
					// For the current track of the service's playlist the position also seeks to
					// 0. In every branch with a cache service the item's priority becomes 0, and
					// the list is redrawn only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getItemUri(itemId), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPriority(playlist.getItemUri(itemId), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
		        handled = true;				
				break;			
				
			case CTM_DELETE_FROM_CACHE_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						if (audioCacheService != null) {
							// The bound cache service deletes directly; otherwise a DELETE intent
							// starts the service.
							audioCacheService.deleteCached(trackItem.uri);						
						} else {
							Intent intent = new Intent("com.fensaDex.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.fensaDex.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
			        }
				}
		        handled = true;				
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
	        } // End switch.
        } // End else handle the context menu item.
        
        return handled;        
    } 

    /**
     * Set the ringtone, notification sound or alarm sound, asking for the
     * storage permission first if it isn't granted.
     * @param action One of CTM_SET_RINGTONE_GROUP, CTM_SET_NOTIFICATION_SOUND_GROUP, or CTM_SET_ALARM_SOUND_GROUP. 
     */
	private void requestSoundPermission(int action, int index) {
    	// Action and index are stored first because the rationale dialog and the system prompt are
    	// both asynchronous. The action constant itself is the permission request code, so
    	// onRequestPermissionsResult can switch on it.
    	pendingAction = action;
    	pendingItemIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	        // Need to request permission.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	// With a rationale to show, the prompt is only requested after the user presses
	        	// OK; negative, other buttons and cancel all clear the pending values.
	        	showPermissionDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button) {
							switch (button) {
							case Dialog.BUTTON_NEGATIVE:
								pendingAction = -1;
								pendingItemIndex = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								// onRequestPermissionsResult() performs the action when permission is granted.
								ActivityCompat.requestPermissions(Audio605353.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
								break;
							default:
								pendingAction = -1;
								pendingItemIndex = -1;
								break;
							}
						}
	        		},
	        		new DialogInterface.OnCancelListener() {						
						@Override
						public final void onCancel(DialogInterface dlg) {
							pendingAction = -1;
							pendingItemIndex = -1;
						}
	        		}
	        	);
	        } else {
	            ActivityCompat.requestPermissions(Audio605353.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
	        }
		} else {
			// Have permission -- perform action.
			switch (action) {
			case CTM_SET_RINGTONE_GROUP:
				applySoundSetting(index, RingtoneManager.TYPE_RINGTONE);
	            break;
			case CTM_SET_NOTIFICATION_SOUND_GROUP:
				applySoundSetting(index, RingtoneManager.TYPE_NOTIFICATION);
	            break;
			case CTM_SET_ALARM_SOUND_GROUP:
				applySoundSetting(index, RingtoneManager.TYPE_ALARM);
	            break;
			default:
				break;
			}
			pendingAction = -1;
			pendingItemIndex = -1;
		}
    }

	private void showPermissionDialog(String message, 
		DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		// One listener serves both OK and Cancel and tells them apart by the button constant.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes other than the three sound groups go to the base class, but the pending
        // values are cleared for every request code.
        switch (requestCode) {
            case CTM_SET_RINGTONE_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){ 
					applySoundSetting(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);					
				} 
                break;
            }
            case CTM_SET_NOTIFICATION_SOUND_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){ 
					applySoundSetting(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);					
				}
				break;
            }
            case CTM_SET_ALARM_SOUND_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					applySoundSetting(pendingItemIndex, RingtoneManager.TYPE_ALARM);					
				}
				break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
		}
		pendingAction = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * The intent opens this package's own write-settings page; onActivityResult checks
	 * canWriteSettings rather than the result code.
	 */
	private void requestWriteSettingsPermission(int action, int index) {
		pendingAction = action;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int button) {
					switch (button) {
					case Dialog.BUTTON_NEGATIVE:
						pendingAction = -1;
						pendingItemIndex = -1;
						break;
					case Dialog.BUTTON_POSITIVE:
						// Send the user to the Manage Write Settings screen; the result arrives in onActivityResult().
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fensaDex"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					default:
						pendingAction = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {						
				@Override
				public final void onCancel(DialogInterface dlg) {
					pendingAction = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings;
		// Before API 23 (M) there is no runtime check, so writing is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/** The track info dialog's content view. */
	private View trackInfoView;
    
    /**
     * Fill in the track info fields from the item and its metadata, and
     * show the track info dialog.
     */
    void loadTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
		// The task and item fields are cleared on the calling thread; the dialog and field updates
		// are posted to the handler, which was created with the activity, so they run on the UI
		// thread.
		loadingTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_WAITING_FOR_METADATA_CHECK);
					// An object identical to StreamMetadata.empty() is handled like null: only the
					// item title is shown and the status section is empty.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						// No metadata available.
						trackTitle = trackItem.title;
						trackShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// The song title is appended after two line separators; for example,
							// item title Radio and song Song give Radio, two separators, then
							// Song.
							trackTitle = trackItem.title + newline + newline + metadata.getSongTitle();
						} else {
							trackTitle = trackItem.title;
						}
						// A streamStatus of 0 selects the offline text and any other value the
						// online text; the listener counts and bitrate follow on separate lines.
						trackShoutcast = getString(metadata.streamStatus==0?R.string.metadata_status_offline:R.string.metadata_status_online) + newline +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are cleared so onPrepareDialog hides those sections;
					// the description comes from the item and the scroll resets to the top.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = trackItem.description;	
					trackInfoScrollY = 0;
					showingTrackInfo = true;
	    	        
					showDialog(DIALOG_TRACK_INFO);				
					
					isNewFailedUrl(trackItem.uri);
				}
			});
		} 
	}
    
	// The file paths (TrackInfoReadyCallback605353, TrackInfoFallbackRunnable) call these at the
	// points where the stream path above clears the running fetch, resets the scroll offset, and
	// shows dialog 2.
	void clearTrackDialog() {
		loadingTask = null;
		trackInfoItem = null;
	}

	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfo() {
		// The stream path does nothing between setting showingTrackInfo and showDialog(2).
	}
    
    /**
     * @param newBadHtml The URL to check.
     * @return True if newBadHtml isn't null and isn't the last bad URL.
     */
    private boolean isNewFailedUrl(String newBadHtml) {
    	// Example: with lastBadHtml equal to a, the URL a gives false and b gives true; null
    	// always gives false.
    	if (newBadHtml != null && newBadHtml.equals(lastBadHtml) == false) {
    		return true;
    	}
    	return false;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
        // showDialog runs.
        Dialog d;
        final ProgressDialog pd;
        switch (id) {
        case DIALOG_TRACK_INFO:
       		// Inflate the "Track Info" dialog.
       		LayoutInflater inflater = LayoutInflater.from(this);
       		// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
       		// scroll offset.
       		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
       		d = new AlertDialog.Builder(this)
       			.setCancelable(true)
       			.setView(trackInfoView)
       			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int which) {
						// Both OK and cancel clear the flag, so a later save does not restore a
						// closed dialog.
						showingTrackInfo = false;
					}
       			})
       			.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
       			})
       			.create();
            break;
			
        case DIALOG_WAITING_FOR_METADATA_CHECK:
			pd = new ProgressDialog(this);
            d = pd;
        	pd.setMessage(getString(R.string.getting_track_info));
        	pd.setIndeterminate(true);
			// Cancelling only acts while a task runs: the task is cancelled and the dialog removed
			// so the next showDialog builds it again.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dlg) {
					if (loadingTask != null) {
						loadingTask.cancel(true);
						loadingTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_WAITING_FOR_METADATA_CHECK);
					}
				}
			});
        	break;
			
		 default:
			d = super.onCreateDialog(id);
        	break;
        }
        return d;
	}
    
    /**
     * Set when loadTrackInfo shows the dialog and cleared by the dialog's OK or cancel; saved in
     * the bundle and read in onCreate.
     */
    boolean showingTrackInfo;
	
	@Override
	protected void onPrepareDialog (int id, Dialog d) {
        super.onPrepareDialog(id, d);
        TextView t;
        View line;
        View heading;
        switch (id) {
        case DIALOG_TRACK_INFO:
        	// Filling happens only while the flag is set, so a dialog the platform restores after
        	// it was closed shows nothing new.
        	if (showingTrackInfo) {
	       		if (trackInfoView != null) {
	       			t = (TextView) trackInfoView.findViewById(R.id.title_text);
	        		if (t != null) {
	        			// Set the track title.  
	        			t.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
	        		}
	        		
	        		// Each optional section follows one pattern: heading, divider line and text
	        		// are shown together when the value is non-empty and set to GONE otherwise, so
	        		// empty sections take no space.
	        		heading = trackInfoView.findViewById(R.id.artist_heading);
	       			line = trackInfoView.findViewById(R.id.artist_line);
	       			t = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        		if (trackArtist != null && trackArtist.length() > 0) {
		       			// Set the track artist.  
	        			if (heading != null) heading.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	       				if (t != null) { 
	       					t.setText(trackArtist);
	       					t.setVisibility(View.VISIBLE);
	       				}
	       			} else {
	        			if (heading != null) heading.setVisibility(View.GONE);
	        			if (line != null) line.setVisibility(View.GONE);
	        			if (t != null) t.setVisibility(View.GONE);
	       			}
	        		
	        		heading = trackInfoView.findViewById(R.id.album_heading);
	       			line = trackInfoView.findViewById(R.id.album_line);
	       			t = (TextView) trackInfoView.findViewById(R.id.album_text);
	        		if (trackAlbum != null && trackAlbum.length() > 0) {
	       	    		// Set the track album.
	        			if (heading != null) heading.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (t != null) {
	        				t.setText(trackAlbum);
	        				t.setVisibility(View.VISIBLE);
	        			}
	       			} else {
	        			if (heading != null) heading.setVisibility(View.GONE);
	        			if (line != null) line.setVisibility(View.GONE);
	        			if (t != null) t.setVisibility(View.GONE);
	       			}
	        		
	        		heading = trackInfoView.findViewById(R.id.year_heading);
	       			line = trackInfoView.findViewById(R.id.year_line);
	       			t = (TextView) trackInfoView.findViewById(R.id.year_text);
	        		if (trackYear != null && trackYear.length() > 0) {
	       		 		// Set the track year.  
	        			if (heading != null) heading.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (t != null) {
	        				t.setText(trackYear); 
	        				t.setVisibility(View.VISIBLE);
	        			}
	       			} else {
	        			if (heading != null) heading.setVisibility(View.GONE);
	        			if (line != null) line.setVisibility(View.GONE);
	        			if (t != null) t.setVisibility(View.GONE);
	       			}
	        		
	        		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	       			line = trackInfoView.findViewById(R.id.shoutcast_line);
	       			t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        		if (trackShoutcast != null && trackShoutcast.length() > 0) {
	       		 		// Set the track status.  
	        			if (heading != null) heading.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (t != null) {
	        				t.setText(trackShoutcast); 
	        				t.setVisibility(View.VISIBLE);
	        			}
	       			} else {
	        			if (heading != null) heading.setVisibility(View.GONE);
	        			if (line != null) line.setVisibility(View.GONE);
	        			if (t != null) t.setVisibility(View.GONE);
	       			}
	        		
	        		heading = trackInfoView.findViewById(R.id.description_heading);
	       			line = trackInfoView.findViewById(R.id.description_line);
	       			t = (TextView) trackInfoView.findViewById(R.id.description_text);
	        		if (trackDescription != null && trackDescription.length() > 0) {
	       	    		// Set the track description.  
	       				if (heading != null) heading.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (t != null) {
		        			t.setText(trackDescription);
		        			t.setVisibility(View.VISIBLE);
		        			// The saved scroll offset is applied after layout through a posted
		        			// runnable, and only when a description is shown.
		        			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		       				if (scrollView != null) { 
		       					scrollView.post(new Runnable() { 
									@Override
									public final void run() { 
										scrollView.scrollTo(0, trackInfoScrollY); 
									} 
		       					});
		       				}
	        			}
	       			} else {
	        			if (heading != null) heading.setVisibility(View.GONE);
	        			if (line != null) line.setVisibility(View.GONE);
	        			if (t != null) t.setVisibility(View.GONE);
	       			}
	       		}
        	}
            break;
			
        case DIALOG_WAITING_FOR_METADATA_CHECK:
    		// Start the metadata check; the dialog is removed when it's done.
    		final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {

				if (trackItem.trackType.isLiveStream() == true) {
					// Live stream, so just get the stream metadata, unless this
					// URL is the last one that failed.
					if (isNewFailedUrl(trackItem.uri)) {
						trackInfoItem = trackItem;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackMetadataCallback(this, trackItem));
						loadingTask = fetchTask;
						fetchTask.execute(trackItem.uri);
					} else {
						// Show the data without metadata.
						loadTrackInfo(trackItem, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = trackItem;
					TrackInfoReadyCallback605353 callback = new TrackInfoReadyCallback605353(this, trackItem);
					// Bundled assets are read through a file descriptor; anything else is fetched
					// by URI with RemoteMetadataTask.
					if (trackItem.isAsset()) {
						// Read the metadata from the bundled asset.
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						loadingTask = assetTask;
						try {
							String assetName = trackItem.uri;
							String audioFolder = playlist != null ? playlist.assetFolder : null;
							String pathName = assetName;
							// Assets are opened under playlist.assetFolder when it's set; for
							// example, folder "audio" and file "a.mp3" give "audio/a.mp3".
							if (audioFolder != null && ("".equals(audioFolder) == false)) {
								pathName = audioFolder + "/" + assetName;
							}
							// If the asset can't be opened, the task and item are cleared and a
							// fallback runnable is posted in its place.
							assetTask.execute(getAssets().openFd(pathName));
						} catch (IOException ex) {
							ex.printStackTrace();
							loadingTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackRunnable(this, trackItem));
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						loadingTask = remoteTask;
						remoteTask.execute(trackItem.uri);
					}
				}
			} else if (handler != null) {
				// Without a track there is nothing to fetch; the waiting dialog is removed after
				// showDialog returns, and a toast tells of the failure.
				handler.post(new TrackInfoErrorRunnable605353(this));
			}
       	break;
		
		default:
            break;
        }
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings request is handled here. If writing is now allowed and a request
		// is still pending, the storage permission step follows; otherwise the pending values are
		// cleared.
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingAction != -1 && pendingItemIndex != -1) {
					requestSoundPermission(pendingAction, pendingItemIndex);
				}
			} else {
				pendingAction = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** Returns true if the device has a phone radio, or its type can't be determined. */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager also counts as a phone device.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}
	
	/** Sets the specified type of sound to the track at index.
	 *  Shows Toasts telling the user why the sound couldn't be set. 
	 * 
	 * @param index Index into playlist of track to set as ringtone.
	 * @param toneType One of:
	 *    	 RingtoneManager.TYPE_RINGTONE			- Incoming phone calls.   
	 *   	 RingtoneManager.TYPE_NOTIFICATION  	- Notifications generally.
	 *   	 RingtoneManager.TYPE_ALARM			  	- Alarms only.
	 */
	private void applySoundSetting(int index, int toneType) {
		String message;
		Toast toast;
		// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
		// for ringtones a phone device; each failure shows its own toast.
		if (isExternalStorageMounted() == true) {
			if (playlist != null) {
				// Get the track item.
		        AudioItem trackItem = null;
				if (playlist.isValidIndex(index)) {
		        	trackItem  = playlist.getItem(index);
		        }
				if (trackItem != null) {
					if (trackItem.trackType.isLiveStream()) {
				        message = getString(R.string.unable_to_set_live_stream, getTypeLabel(toneType));
				        toast = Toast.makeText(Audio605353.this, message, Toast.LENGTH_LONG);
						if (toast != null) {
	    					toast.show();
						}
					} else if (isPhoneDevice() == false && toneType == RingtoneManager.TYPE_RINGTONE) {
			        	message = getString(R.string.unable_to_set_ringtone_on_wifi);
				    	toast = Toast.makeText(Audio605353.this, message, Toast.LENGTH_LONG);
						if (toast != null) {
					    	toast.show();
					    }
			        } else {
			        	// Apply the ringtone.
						Intent i = new Intent(Audio605353.this, SetRingtoneService.class);
						i.putExtra("com.fensaDex.SetRingtoneService.AUDIO_ITEM", trackItem);
						// The asset folder goes along so the service can find bundled files under
						// it.
						i.putExtra("com.fensaDex.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						i.putExtra("com.fensaDex.SetRingtoneService.RINGTONE_TYPE", toneType); 
						startService(i);
					}
		    	} else {
		        	message = getString(R.string.error_could_not_get_selected_item);
		        	toast = Toast.makeText(Audio605353.this, message, Toast.LENGTH_LONG);
					if (toast != null) {
						toast.show();
					}
		        }
			} else {
	        	message = getString(R.string.error_no_playlist);
	        	toast = Toast.makeText(Audio605353.this, message, Toast.LENGTH_LONG);
				if (toast != null) {
					toast.show();
				}
			}
		} else {
			message = Audio605353.this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(toneType));
    		toast = Toast.makeText(Audio605353.this, message, Toast.LENGTH_LONG);
			if (toast != null) {
				toast.show();
			}
		}
	}
	
	private String getTypeLabel(int toneType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (toneType) {
		case RingtoneManager.TYPE_RINGTONE:			// Incoming phone calls.
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: 	// Notifications generally.
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:			// Alarms only.
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: "+toneType);
	}
	
	/** @return false if the external storage is not mounted for read/write. */
	private static boolean isExternalStorageMounted() {
		// True only for the MEDIA_MOUNTED state; read-only media counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}
	
	/** Builds share text like "Listening to <title> (<album>, <artist>, <year>) <url>" */
	private String buildListeningText(AudioItem item) {
		// A track with no title falls back to its URI alone. The result is always passed through
		// the listening_to format, even when s stays empty.
		String s = "";
		if (item != null) {
			String b = item.title;
			if (b != null && b.length() > 0) {
				String album = item.album,
					   artist = item.artist,
					   year = item.year;
				boolean hasAlbum = album != null && album.length() > 0,
						hasArtist = artist != null && artist.length() > 0,
						hasYear = year != null && year.length() > 0;
				//
				// Add the extra fields to the title.
				//
				if (hasAlbum || hasArtist || hasYear) {
					// Extras are joined by ", ". For example, title "Song", album "Best", no
					// artist and year "12" give "Song (Best, 12)"; a remote item then gets a
					// space and its URL.
					b += " (";
					if (hasAlbum) {
						b += album;
						if (hasArtist) {
							b += ", " + artist;
						}
						if (hasYear) {
							b += ", " + year;
						}
					} else if (hasArtist) {
						b += artist;
						if (hasYear) {
							b += ", " + year;
						}
					} else if (hasYear) {
						b += year;
					}
					b += ")";
				}
				
				// Remote items also get their URL.
				if (item.isWebUrl()) {
					if (b.length() > 0) {
						b += " ";
					}
					b += item.uri;
				}
				s = b;
			} else {
				String t = item.uri;
				if (t != null && t.length() > 0) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}
	
	/** Handle clicks on the player controls. */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
	
				if (audioService != null) {
					// The play button hands this playlist to the service and plays its current
					// index, or index 0 with no playlist; unlike playTrackAtIndex it needs no
					// adapter item.
					audioService.setPlaylist(playlist);
				
					audioService.startPosition = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
					intent.putExtra("com.fensaDex.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fensaDex.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					// Event.
					getEventName();
					
					// Screen
					getActivityTitleForAnalytics();
					
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it receives the previous action. Otherwise
				// only the local current index moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(Audio605353.this, 
							R.string.error_no_playlist, Toast.LENGTH_LONG);
					if (toast != null) {
						toast.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
				} else if (playlist != null) {
					// As with prev, a playlist the service isn't playing only advances locally,
					// with the MANUAL reason.
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(Audio605353.this, 
							R.string.error_no_playlist, Toast.LENGTH_LONG);
					if (toast != null) {
						toast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				// Shuffle toggles between exactly two modes, and a toast confirms the new one.
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {	
					// Turn shuffle on.
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
						this.getString(R.string.audio_shuffle_is_on));				
				} else {
					// Turn shuffle off.
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
						this.getString(R.string.audio_shuffle_is_off));				
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {

				case OFF:	// Toggle to repeat one
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
	
				case ONE_TRACK: // Toggle to repeat all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;
										
				case ALL_TRACKS: // Toggle to repeat off
					setRepeatMode(Playlist.RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	private void startRefreshSpinner() {
		// Without the menu item the request is remembered, and onCreateOptionsMenu starts the
		// spinner once refreshItem exists.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;			
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also cancels a spinner request that had not yet reached the menu.
		startProgressWhenReady = false;
	}
	
	/**
	 * Re-sync the player UI with AudioService.
	 * Called when (re)binding with the service and after loading a track.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {  // MediaPlayer exists?
					// Progress values are in the same units as the duration given to setMax, so
					// the bar spans the whole track.
					seekBar.setMax(audioService.getDuration());
					// The status line is only overwritten when no title view is cached or the line
					// is empty or says no-track, so an error text stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					} 
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					// The progress updater is posted only while playing; its own check stops the
					// chain after playback pauses.
					if (audioService.isPlaying() == true) {
						// Only keep updating while the player is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set on every refresh. User drags seek only while the service
				// plays this playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not playing this playlist -- disable the seek bar and reset the UI.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setStatusText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean makePauseVisible) {
		// Pause shows only when asked and the service plays this playlist; exactly one of the two
		// buttons is visible afterwards.
		if (makePauseVisible && isPlayingThisPlaylist()) {
			makePauseVisible = true;
		} else {
			makePauseVisible = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (makePauseVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (makePauseVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);				
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) { 
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps the current drawable and applies the full tint; every other mode shows
			// the shuffle icon dimmed.
			case SHUFFLE:
				shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF and unknown modes show the plain repeat icon dimmed, ONE_TRACK the repeat-one
			// icon in full tint, and ALL_TRACKS the plain icon in full tint.
			switch (mode) {
			case OFF:
				// Dimmed color to show that repeat is off.
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				// Full tint color to show that repeat is on.
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				// Full tint color to show that repeat is on.
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/** Hands the new playlist to the service, carrying over the service's current track and state. */
	private void playerSetPlaylist(Playlist newPlaylist) {
		// If the service playlist is not identical to this activity's playlist and isSamePlaylist
		// fails against the new one, it returns without touching the service. Otherwise it carries
		// over the current track and player state and installs the new playlist with start
		// position 0.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept while it still points at the item being
					// played. Otherwise that item is found in the new playlist, by item first and
					// then by URI; for example, an item at index 3 before that now sits at 5 makes
					// 5 current.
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
					// An index that could not be found (-1) leaves the new playlist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private void showToast(String s) {
   		if (s != null && s.length() > 0) {
   			// One toast is created and reused, so a new message replaces the text of the previous
   			// one instead of queueing.
   			if (toast == null) {
   				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);				
   			}
   			if (toast != null) {
   				toast.setText(s);
   				toast.show();
   			}
   		}
	}
	
	private void setTotalTime(String displayTotalTime) {
		if (totalTimeView == null) {
			// The view is looked up once and cached in the field.
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(displayTotalTime);
		}		
	}

	private void setCurrentTime(String displayCurrentTime) { 
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);				
		}
		if (currentTimeView != null) {
			currentTimeView.setText(displayCurrentTime);
		}	
	}
	
	private void setStatusText(String s) {
		// statusText is recorded even when the view can't be found, so later checks and the saved
		// state still see it.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);				
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}
	
	private void stopBlinking() {
	    // The timer is stopped only once the time view has been found; the view is forced visible
	    // so it never stays hidden mid-blink.
	    if (blinkTimer != null && currentTimeView != null) {
	    	blinkTimer.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);				    	
       	}
	}

	private CacheSyncTask cacheSyncTask;

	/** Runs a new CacheSyncTask in place of any one still running. */
	private void startCacheSync() {
		// cancel(true) interrupts a running sync before the replacement starts; onPostExecute of
		// the cancelled task then skips its redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/** Brings the cache entries of the playlist's items in line with the cached files and the player state. */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's fields from
		 * the background thread.
		 */
		Audio605353 activity;
		
		@Override
		protected Object doInBackground(Object...args) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// With caching not allowed fileExists is always false, so pinned items are
				// unpinned and downloaded ones reset to NONE.
				boolean autoCache = CachePolicy.isCacheAllowed();
				boolean download = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					AudioItem currentTrack;
					boolean isCurrentTrack;
					// Against another playlist, the current track becomes an empty AudioItem so
					// the match test below never picks a row.
					boolean servicePlaylistMatchesActivity = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()); 
					if (servicePlaylistMatchesActivity == true) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						// Compare against an empty AudioItem instead of checking for null in the loop.
						currentTrack = AudioItem.empty();
					}
					// isCancelled is checked before every item, so a cancel stops the loop at the
					// next row.
					for (int i = 0, len = activity.playlist.size(); i < len && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
			       			String s = item.uri;
			       			isCurrentTrack = item.matches(currentTrack);
							if (activity.audioCacheService.hasItem(s)) {
								// Check for mismatches between the CacheItem and the cached file.
								CacheItem cacheItem = activity.audioCacheService.getItem(s);
								// A pinned entry whose file is missing from the cache folder is
								// unpinned.
								if (cacheItem.pinned) {
									// Is the item actually in the cache folder?
									boolean fileExists = autoCache == true && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
									if (fileExists == false) {
										activity.audioCacheService.setPinned(s, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry is pinned if its file exists and reset to
									// NONE otherwise; either way the list needs a redraw.
									boolean fileExists = (autoCache == true && activity.audioCacheService != null) && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
									if (fileExists == true) {
										// Downloaded and in the folder -- show it as cached.
										activity.audioCacheService.setPinned(s, true);
									} else {
										// Downloaded but not in the folder -- show it as uncached.
										activity.audioCacheService.setState(s, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// Check for mismatches between the CacheItem state and the player state.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is on and
								// the track is downloadable and not a live stream.
								if (download == true && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && item.trackType.isLiveStream() == false) {
										activity.audioCacheService.downloadIfNeeded(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track is set to STOPPED.
									if (servicePlaylistMatchesActivity == false || isCurrentTrack == false) {
										// Not the track being played -- mark it stopped.
										activity.audioCacheService.setState(s, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// Update the cache state of the current track.
							if (servicePlaylistMatchesActivity == true && isCurrentTrack == true) {
								if (activity.audioService.isPlaying() == true) {
									if (activity.audioService.isStreaming() == false) {
										activity.audioCacheService.setState(s, CacheItem.CacheState.PLAYING);
									} else {
										activity.audioCacheService.setState(s, CacheItem.CacheState.STREAMING);
									}
									updated = true;
								} else if (activity.audioService.isPaused() == true) {						
									activity.audioCacheService.setState(s, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else /* the player service isn't connected */ {
					// Without a player service only the file checks run; no play states are
					// changed.
					for (int i = 0, len = activity.playlist.size(); i < len && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String s = item.uri;
							if (activity.audioCacheService.hasItem(s)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(s);
								if (cacheItem.pinned) {
									// Is the item actually in the cache folder?
									boolean fileExists = autoCache == true && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
									if (fileExists == false) {
										activity.audioCacheService.setPinned(s, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (autoCache == true && activity.audioCacheService != null) && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
									if (fileExists == true) {
										// Downloaded and in the folder -- show it as cached.
										activity.audioCacheService.setPinned(s, true);
									} else {
										// Downloaded but not in the folder -- show it as uncached.
										activity.audioCacheService.setState(s, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			// Reports whether any entry changed, for onPostExecute to decide on a redraw.
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onCancelled() {
		}
		
		@Override
        protected final void onPostExecute(Object updated) {
			// The rows are redrawn only when the sync was not cancelled and something changed.
			if (isCancelled() == false) {
				if (((Boolean)updated).booleanValue() == true && activity.recyclerView != null) {
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
        }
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
}
