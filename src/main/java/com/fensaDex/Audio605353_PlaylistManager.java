/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Each
 * step records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which expand and save then read, so those actions need a
 * prior load or setCurrentPlaylist call. Cancel intents are acted on in onStartCommand, on the
 * main thread, so they can reach a load or expand that is already running.
 */
package com.fensaDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio605353_PlaylistManager extends IntentService {

    /**
     * Matched against the intent action in onHandleIntent; ACTION_CANCEL is also checked earlier,
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.fensaDex.Audio605353.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fensaDex.Audio605353.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fensaDex.Audio605353.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fensaDex.Audio605353.PlaylistManager.action.CANCEL";

    /**
     * EXTRA_STATUS and EXTRA_PLAYLIST_ID are written into outgoing broadcasts, EXTRA_FILENAME goes
     * both ways, and the rest are read only from incoming intents.
     */
    private static final String EXTRA_FILENAME = "com.fensaDex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fensaDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fensaDex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fensaDex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fensaDex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fensaDex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fensaDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fensaDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fensaDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Name of the private preferences file, which holds one key, STATUS, whose value is a
     * PlaylistStatus enum name.
     */
    private static final String SHARED_PREFERENCES = "com.fensaDex.Audio605353.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaced by every load and save, and read from the main thread by onStartCommand and
     * onDestroy while onHandleIntent runs.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Never reset, so once a cancel arrives, every later load or expand handled by the same
     * instance reports cancellation; save does not check it.
     */
    private volatile boolean cancelled;


    public Audio605353_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio605353_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is excluded, so its loader is not marked cancelled when the service
        // is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, which lets a cancel flag a loader
        // or expander already busy in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Queues the intent, including a cancel, which later reaches onHandleIntent and does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0, which turns off the age check in loadPlaylist.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked after loading returns, so a cancellation overrides whatever status
                    // loadPlaylist set, and the loaded playlist is dropped.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // A null result can mean STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
                    // loader failed without an exception; the status extra tells receivers which.
                    if (playlist == null) {
                        final Intent reply = new Intent();
                        reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(reply);
                    } else {
                        if (playlist != null) {
                            final Intent reply = new Intent();
                            reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only when a load succeeds, so a failed load
                            // keeps the previous playlist.
                            currentPlaylist = playlist;
                            reply.putExtra(EXTRA_FILENAME, fileName);
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(reply);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                boolean saveAfterExpanding = false;
                // The static field is read once, so a setCurrentPlaylist call during expansion
                // does not change the playlist being expanded.
                final Playlist existingPlaylist = currentPlaylist;
                String existingPlaylistId;
                if (existingPlaylist != null) {
                    existingPlaylistId = existingPlaylist.playlistId;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving here; a null one passes, and savePlaylist
                // then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    playlist = null;
                } else if (existingPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander =
                                new Playlist.PlaylistExpander(existingPlaylist.playlistId, existingPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);
                            // Network and ownership settings are copied so the expanded playlist
                            // keeps those of the playlist it replaces.
                            playlistExpander.userAgent = existingPlaylist.userAgent;
                            playlistExpander.enableRequestFastChecks = existingPlaylist.enableRequestFastChecks;
                            playlistExpander.connTimeout = existingPlaylist.connTimeout;
                            playlistExpander.readTimeout = existingPlaylist.readTimeout;
                            playlistExpander.ownerClassName = existingPlaylist.ownerClassName;
                            playlist = playlistExpander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // A cancellation wins even if expansion produced a playlist, and that playlist is
                // then discarded.
                if (cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist. currentPlaylist is
                        // replaced just below.
                        AudioService.onPlaylistExpanded(playlist);
                        // say that playlist expanded
                        if (playlist != null) {
                            final Intent reply = new Intent();
                            reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(reply);
                        }
                        // Runs after the PLAYLIST_EXPANDED broadcast, so receivers see that before
                        // PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; when it is null, savePlaylist broadcasts
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the saved copy
     * is young enough; otherwise it returns null with the status set. For example, with
     * savedAtMillis 1,000,000, a current time of 91,000,000 and maxAgeMillis 86,400,000, the age
     * is 90,000,000, which exceeds the limit, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String sourceName, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before load(), so the time spent loading is not counted in the
                // source's age.
                final long systemCurrentMilliseconds = System.currentTimeMillis();
                playlistStore.load(this, sourceName);
                // When the loader is cancelled or fails without throwing, no status is set here
                // and it stays LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // ms = since 00:00:00, 1 January 1970 UTC = since the
                    // Unix epoch
                    final long sourceTimestamp = playlistStore.savedAtMillis;
                    final long ageMilliseconds = systemCurrentMilliseconds - sourceTimestamp;

                    // A negative age, meaning a timestamp in the future, also counts as stale, but
                    // only when maxAgeMillis is positive.
                    if ((maxAgeMillis > 0)
                            && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that becomes playlistStore, so onDestroy and cancel see
     * the saving loader. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each call writes preferences synchronously on the calling thread, which is the worker thread
     * in every use here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    /**
     * Persist the given status to the shared preferences
     *
     * @param key    status key.
     * @param status status to persist.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously, so the status can be read from the preferences once this
        // returns; its success result is not checked.
        final SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise it returns the last value
     * setStatus wrote, from this or an earlier service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {

                status = PlaylistStatus
                        .valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Reads the stored status, not the volatile field, so it works from any component without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True in the two states in which currentPlaylist may be about to be replaced.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expansion, which can end with a save, is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service. The max age of 0 turns off the staleness check,
     * so any file that loads without error is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio605353_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param filename of saved playlist.
     */
    private void broadcastSaved(String filename) {
        // Unlike error broadcasts, this carries no status extra, only the filename.
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast error.
     *
     * @param filename           nullable. Sets extra EXTRA_FILENAME if not null.
     * @param expandingPlaylistId nullable. Sets extra EXTRA_PLAYLIST_ID if not null.
     */
    private void broadcastError(String filename, String expandingPlaylistId) {
        // The status extra holds the status set just before the call, so every caller sets the
        // status first.
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandingPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers must register for this prefix plus names such as "broadcast.PLAYLIST_LOADED"; the
     * action constants above begin with the same string.
     */
    public static String getActionPrefix() {
        return "com.fensaDex.Audio605353.PlaylistManager.";
    }

}
