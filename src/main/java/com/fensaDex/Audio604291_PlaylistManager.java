/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The status is written both to a volatile field and to
 * private SharedPreferences, so the static getStatus, isBusy, isExpanding and isWorking checks can
 * read it with only a Context. A static currentPlaylist holds the last loaded or expanded playlist
 * and is the input for expanding and saving. Cancel requests are handled in onStartCommand on the
 * main thread, because the worker only takes an intent after the previous one finishes.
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

public class Audio604291_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix, which getActionPrefix
     * returns.
     */
    private final static String ACTION_PREFIX = "com.fensaDex.Audio604291.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    private final static String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String EXTRA_FILENAME = "com.fensaDex.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = "com.fensaDex.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_ERROR_STATUS = "com.fensaDex.PlaylistManager.extra.STATUS";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.fensaDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of string array resources that become the expander's four inputs; each defaults to 0
     * when absent.
     */
    private final static String EXTRA_FILES_RES_ID = "com.fensaDex.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.fensaDex.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.fensaDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.fensaDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.fensaDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String PREFERENCES_FILE = "com.fensaDex.Audio604291.PlaylistManager";
    private final static String PREFKEY_STATUS = "STATUS";
    /**
     * 86,400,000 ms; the int product fits without overflow before it is widened to long.
     */
    private final static long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * Shared by every instance and by callers through the static accessors; publishPlaylistLoaded
     * and publishPlaylistExpanded replace it.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set from the main thread by a cancel intent and read on the worker thread, hence volatile;
     * nothing here resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander for the latest request; they are replaced per request and also
     * reached from the main thread by cancel handling and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    public Audio604291_PlaylistManager() {
        super("Audio604291_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is marked cancelled only while status is not SAVING, so an in-progress save is
        // left alone; a pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Acting here lets cancellation reach a request that is still running; the intent is
            // then queued like any other, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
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
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
            // A null or empty name fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // The expander check also catches an expansion cancelled earlier by this service
                // instance, since the field is not cleared between requests.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Without cancellation, a null result sends the status loadPlaylist left, such
                    // as STALE or NOT_FOUND, in the not-loaded broadcast.
                    if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        publishPlaylistLoaded(filename, playlist);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so the whole expansion works on one playlist even if
            // currentPlaylist is replaced meanwhile.
            final Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist != null) {
                final String oldPlaylistId = loadedPlaylist.playlistId;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag; an empty name turns it off here.
                final boolean shouldSaveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (!cancelled && loadedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the loaded playlist's id, name, connection settings
                        // and owner class name.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.name);
                        if (expander != null) {
                            expander.userAgent = loadedPlaylist.userAgent;
                            expander.enableRequestFastChecks = loadedPlaylist.enableRequestFastChecks;
                            expander.connTimeout = loadedPlaylist.connTimeout;
                            expander.readTimeout = loadedPlaylist.readTimeout;
                            expander.ownerClassName = loadedPlaylist.ownerClassName;

                            final String[] files_array = resources.getStringArray(filesResId);
                            final String[] titles_array = resources.getStringArray(titlesResId);
                            final String[] descriptions_array = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes_array = resources.getStringArray(trackTypesResId);
                            expandedPlaylist = expander.expand(files_array, titles_array, descriptions_array,
                                    trackTypes_array).build();
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if it built a playlist; both error cases carry the id
                // of the playlist being expanded.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist. currentPlaylist becomes the expanded one
                    // only in the next step.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    publishPlaylistExpanded(expandedPlaylist);
                    if (shouldSaveAfter) {
                        // The save runs after the expanded broadcast, so its outcome arrives as a
                        // separate saved or error broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else {
                // Nothing loaded, so there is nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing here; in onStartCommand() above
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so age counts from when the load began. With
                // the default limit, a playlist saved 25 hours earlier has age 90,000,000 ms,
                // which is above 86,400,000, so the status becomes STALE and null is returned.
                final long queryTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load that threw nothing leaves the status at LOADING and
                // returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A save time later than queryTime gives a negative age, which counts as stale
                    // unless the check is disabled.
                    final long age = (queryTime - loader.savedAtMillis);
                    // a non-positive maximum age disables the staleness check
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist changes, which only happens
                        // later in publishPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Success returns after the saved broadcast; a null playlist, a null or empty name, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Status is SAVING during the write, which makes onDestroy leave this loader
            // untouched.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance; the preference copy serves the static status checks.
     */
    private void setStatus(PlaylistStatus _status) {
        this.status = _status;
        putStatus(PREFKEY_STATUS, _status);
    }

    private void putStatus(String key, PlaylistStatus _status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, _status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before any following broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFKEY_STATUS)) {
                String status_name = settings.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
                _status = PlaylistStatus.valueOf(status_name);
            }
        }
        return _status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus _status = getStatus(context);
        return _status == PlaylistStatus.EXPANDING;
    }

    /**
     * isBusy and isWorking differ only in counting LOADING or SAVING; both include EXPANDING.
     */
    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus _status = getStatus(context);
        return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
    }

    static boolean isWorking(ContextWrapper context) {
        final PlaylistStatus _status = getStatus(context);
        return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the staleness check, so any playlist read without error counts
     * as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio604291_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void publishPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void publishPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as in publishPlaylistLoaded.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends whatever status setStatus stored last; the filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
