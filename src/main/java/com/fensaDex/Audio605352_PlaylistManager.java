package com.fensaDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio605352_PlaylistManager
 *
 * This is a fairly complicated 'Intent Service' but that is largely to do with
 * the status messages and how they are persisted and broadcast back to the UI.
 *
 * It uses 'handleAction' subroutines to handle the various types of action / intent
 * that can be sent to the service.
 */
public class Audio605352_PlaylistManager extends IntentService {

    /*
     * Current playlist, shared with other components through the static accessors
     */
    private static Playlist currentPlaylist;
    /**
     * Static, so the playlist outlives this service instance and is shared across every instance
     * and caller in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // Local broadcast manager that we'll use to send our broadcasts
    private LocalBroadcastManager broadcastManager;

    // Connections to playlist loader and expander so we can cancel them
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * creates and uses these tasks.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Status for use in UI
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Flag to cancel the service in various loops
    private volatile boolean cancelled;

    /**
     * The name passed to super names the IntentService worker thread; intents are handled one at a
     * time, in order, on that thread.
     */
    public Audio605352_PlaylistManager() {
        super("Audio605352_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create our local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while status is SAVING so that a save already underway can finish.
     * The expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {

        // Clean up our cancellable tasks (unless saving)
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // Clean up our service
        super.onDestroy();
    }

    /**
     * Cancel is acted on here, on the main thread, because onHandleIntent only sees it after the
     * current load, expand or save returns. The intent is still passed to super, so it also
     * reaches the empty handleActionCancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel requests are handled here, before they reach the worker thread
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL_ACTION.equals(action)) {
                // Nothing resets this flag, so every later action on this service instance sees it
                // as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                handleActionLoad(intent);
            } else if (EXPAND_ACTION.equals(action)) {
                handleActionExpand(intent);
            } else if (SAVE_ACTION.equals(action)) {
                handleActionSave(intent);
            } else if (CANCEL_ACTION.equals(action)) {
                handleActionCancel();
            }
        }
    }

    /*
     * Handle the Load file action
     */
    private void handleActionLoad(Intent options) {
        Playlist playList = null;
        setStatus(PlaylistStatus.LOADING);

        // Get the filename we're loading from
        // Get out if we've been given none
        String filename = options.getStringExtra(EXTRA_FILENAME);
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendErrorBroadcast(filename, null);
            return;
        }

        // Load our playlist, default maximum age is 24 hours
        long maxAgeMillis = options.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        playList = loadPlaylist(filename, maxAgeMillis);

        // Get out if cancelled or tasks were cancelled
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
            return;
        }

        // If we haven't got a playlist to work on, send error broadcast
        if (playList == null) {
            // Send our activity an error
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            // Let our user know what it was we tried to load
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }

        // If we've got a playlist loaded broadcast
        // to anyone listening that we've loaded it.
        // Parameters are set on the broadcast intent
        if(playList != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced only after a successful load that was not cancelled.
            currentPlaylist = playList;

            // Always put the filename
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playList.playlistId);

            // Send the broadcast
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /*
     * Handle the Expand Playlist action
     */
    private void handleActionExpand(Intent options) {
        Playlist expandedPlaylist = null;
        setStatus(PlaylistStatus.EXPANDING);

        // Use playlist id only for broadcasting failure messages
        String playlistId = null;

        // Get the parameters
        int filesResourceId = options.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResourceId = options.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResourceId = options.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResourceId = options.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String fileName = options.getStringExtra(EXTRA_FILENAME);
        // Saving needs both a non-empty filename and the flag. A null filename passes this test,
        // and savePlaylist then rejects it with ERROR_SAVING.
        boolean save = !"".equals(fileName) && options.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Cache the current playlist if it exists
        Playlist currPlaylist = currentPlaylist;
        if (currPlaylist != null ) {
            playlistId = currPlaylist.playlistId;
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);
            return;
        }

        // Skip the expansion if cancelled (reported below)
        if (cancelled) {
            expandedPlaylist = null;
        } else {
            // Do the expansion
            if (currPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Create our expander and get its results
                    expander = new Playlist.PlaylistExpander(currPlaylist.playlistId, currPlaylist.name);
                    if (expander != null) {
                        // Read the resource arrays
                        String[] filenames = res.getStringArray(filesResourceId);
                        String[] titles = res.getStringArray(titlesResourceId);
                        String[] descriptions = res.getStringArray(descriptionsResourceId);
                        String[] tracktypes = res.getStringArray(trackTypesResourceId);

                        // Copy the existing playlist settings to the expander
                        expander.userAgent = currPlaylist.userAgent;
                        expander.enableRequestFastChecks = currPlaylist.enableRequestFastChecks;
                        expander.connTimeout = currPlaylist.connTimeout;
                        expander.readTimeout = currPlaylist.readTimeout;
                        expander.ownerClassName = currPlaylist.ownerClassName;

                        // Expand and store our expanded playlist ready to save
                        expandedPlaylist = expander.expand(filenames, titles, descriptions, tracktypes).build();
                    }
                }
            }
        }

        // Get out if cancelled or tasks were cancelled
        if (cancelled || (expander!= null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
            return;
        }

        // If we get to here we've got an expanded playlist
        if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Called with the expanded playlist, before currentPlaylist is switched to it.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Now store our expanded playlist
                if (expandedPlaylist != null) {
                    // Send a broadcast to our UI to say we've done this
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Might be time to save our playlist as well as broadcast it
                if (save) {
                    // Runs after the expanded broadcast. On success the status moves from EXPANDED
                    // to SAVING and then SAVED.
                    savePlaylist(expandedPlaylist, fileName);
                }

        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
        }
    }

    /*
     * Handle the Save action
     */
    private void handleActionSave(Intent options) {
        setStatus(PlaylistStatus.SAVING);

        // Get the parameters
        String filename = options.getStringExtra(EXTRA_FILENAME);

        // Save it
        savePlaylist(currentPlaylist, filename);
    }

    /*
     * Cancel is handled in onStartCommand, nothing left to do here
     */
    private void handleActionCancel() {
    }

    /*
     * Load methods
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Create our loader
        this.loader = new Playlist.PlaylistLoader();

        Playlist loadedPlaylist = null;
        if (loader != null) {

            try {
                // The time is taken before the load, so time spent loading is not counted in the
                // playlist's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                // Get out if cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // How old is the loaded playlist? A maximum age of zero or less accepts any age
                long ageMillis = timeNow - loader.savedAtMillis;
                if (maxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {

                    // Current playlist
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {

                    // Playlist too old
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // NOT_FOUND is kept apart from ERROR_LOADING so that the UI can tell a missing
                // file from a failed read.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /*
     * Save methods
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save only if we've got a playlist and a filename
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field means that a later cancel or onDestroy acts on this saving
            // loader, not on the one used for loading.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast back to the UI to say the file's been saved
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only get to here if we've not saved the file
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /*
     * Methods for sending broadcasts back to the UI
     */
    private void sendSavedBroadcast(String filename) {
        // Send a broadcast to say we've saved it
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Either argument may be null. The status extra always holds the current status name.
     */
    private void sendErrorBroadcast(String filename, String playlist_id) {
        // Let our UI know
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // If a file was specified, let our user know what it was we tried to load
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        // If a playlist was specified, let us know what was being expanded
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        // Send the broadcast
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
     * Service status management
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The status is kept in memory for broadcasts and also written to preferences, so that
        // other components can read it through readStatus.
        status = playlistStatus;
        saveStatus(STATUS_KEY, playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        final SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, playlistStatus.name());
                // commit() writes synchronously, so the status is on disk before the next step.
                // This runs on the worker thread, except for the call from onDestroy's path.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the service has never stored a status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            ps = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Return an intent ready to launch the service
        Intent intent = new Intent(LOAD_ACTION, null
                , context
                , Audio605352_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
     * Package prefix for use by the UI and others
     */
    private static final String PACKAGE_PREFIX = "com.fensaDex.Audio605352.PlaylistManager.";
    public static String getActionPrefix() { return PACKAGE_PREFIX; }

    /*
     * Our intent actions and broadcast intent actions
     */
    private static final String BROADCAST_SEPARATOR = "broadcast.";
    private static final String LOAD_ACTION          = PACKAGE_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION        = PACKAGE_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION          = PACKAGE_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION        = PACKAGE_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST      = PACKAGE_PREFIX + BROADCAST_SEPARATOR + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST  = PACKAGE_PREFIX + BROADCAST_SEPARATOR + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST    = PACKAGE_PREFIX + BROADCAST_SEPARATOR + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST       = PACKAGE_PREFIX + BROADCAST_SEPARATOR + "PLAYLIST_SAVED";
    /**
     * Example: "com.fensaDex.Audio605352.PlaylistManager.broadcast.ERROR".
     */
    private static final String PLAYLIST_ERROR_BROADCAST       = PACKAGE_PREFIX + BROADCAST_SEPARATOR + "ERROR";

    /*
     * Extra parameters
     */
    private static final String EXTRA_PREFIX                   = "com.fensaDex.PlaylistManager.extra.";
    private static final String EXTRA_STATUS                   = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /*
     * Shared preferences keys
     */
    private static final String SETTINGS_NAME  = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
    private static final String STATUS_KEY     = "STATUS";
}
