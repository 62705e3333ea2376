/*
 * Keeps an in-memory audio cache for whichever playlist file is open, and coordinates four helper
 * services through local broadcasts: a saver, a loader, a file downloader and an updater. Requests
 * arrive as start intents in onStartCommand or as direct PlaylistLoader calls. Each request starts
 * a helper service, and the matching inner receiver handles the helper's reply, updates the cache
 * and the pending fields, then sends a public broadcast to clients. The pending save and load
 * names keep one save and one load in flight at a time. pendingDownloads and activeDownloads track
 * downloads, so the last one to end triggers a save and drops the foreground notification.
 * onCreate must run before any reply arrives, because it creates the broadcaster and registers
 * every receiver.
 */
package com.fensaDex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the PlaylistLoader queries from currentCache and turns downloads, cancels and deletes
 * into intents for the helper services; results come back later through the receivers, not as
 * return values.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Public results sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; every one is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_SAVED = "com.fensaDex.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.fensaDex.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.fensaDex.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.fensaDex.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.fensaDex.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent only by broadcastAlreadyInCache, when downloadFile finds the file already on disk and
     * starts no download.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.fensaDex.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.fensaDex.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.fensaDex.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.fensaDex.AudioCache.broadcast.ERROR";

    /**
     * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM reach branches that do
     * nothing, so they only get the service started.
     */
    public static final String ACTION_START = "com.fensaDex.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.fensaDex.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.fensaDex.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.fensaDex.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.fensaDex.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.fensaDex.AudioCache.action.DELETE";

    /**
     * Extra keys shared with clients and helper services; a key must match exactly on both sides
     * or the value reads back as null, false or 0.
     */
    public static final String EXTRA_FILENAME = "com.fensaDex.extra.FILENAME";
    /**
     * When true in a SAVE_CACHE request, the save runs only if isSaveStale reports an unsaved
     * change.
     */
    static final String EXTRA_ONLY_IF_CHANGED = "com.fensaDex.extra.ONLY_IF_CHANGED"; // boolean
    public static final String EXTRA_FILE = "com.fensaDex.extra.FILE";
    public static final String EXTRA_STATUS = "com.fensaDex.extra.STATUS";
    private static final String EXTRA_FROM_URI = "com.fensaDex.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.fensaDex.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.fensaDex.extra.OVERWRITE"; // boolean
    public static final String EXTRA_ERROR_MESSAGE = "com.fensaDex.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.fensaDex.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.fensaDex.extra.TIMESTAMP";
    public static final String EXTRA_TOTAL_BYTES = "com.fensaDex.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.fensaDex.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fensaDex.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set only by loadAndMerge; the loader echoes it back, and AudioCacheLoaderReceiver uses it to
     * tell merge loads from ordinary loads.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.fensaDex.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUTOPLAY = "com.fensaDex.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.fensaDex.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fensaDex.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.fensaDex.extra.KEY";
    private static final String EXTRA_PATH = "com.fensaDex.extra.PATH";

    /**
     * markNotFound and isNotFound build each preference key as this prefix plus a file name, so
     * for a file named x the key is notfound_x.
     */
    private static final String NOTFOUND_PREFERENCE_NAME = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Name of the file whose cache is currentCache; empty until setCurrentFile is first called,
     * and compared against the file name carried by every downloader event.
     */
    private String currentFileName = "";
    /**
     * Name to load once the save in flight ends; the saver receiver starts it and then clears it,
     * and startLoading clears it if it starts that name itself.
     */
    private String queuedLoadName = "";
    /**
     * Name of the load in flight, or empty; startLoading refuses a repeat of it, and loader
     * replies for any other name are dropped. It is null until onCreate sets it to empty.
     */
    private String pendingLoadName;
    /**
     * Name of the save in flight, or empty; startSaving refuses a second save of it, and saver
     * replies for any other name are dropped as stale.
     */
    private String pendingSaveName;
    private Listener listener;
    // Caches registered by file name.
    private static Map<String, AudioCacheMap> caches;
    private AudioCacheMap currentCache;

    /**
     * URIs whose downloads this service is tracking. The set is replaced by null whenever it
     * becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * isSaveStale compares this with lastSaveTime; statusListener and both LOADED paths move it
     * forward, and only a SAVED reply moves lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Incremented once per download started by downloadFile and decremented when a tracked
     * download ends; it is clamped at zero before the save and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-private and null until onCreate; every broadcast helper and receiver registration
     * goes through it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Given to each AudioCacheMap that this service creates or adopts. A true result broadcasts
     * DELETED with the key and path; a false one broadcasts an error carrying the localized
     * message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            (key, path, result) -> {
                if (result) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            };

    /**
     * Attached to the current cache. Each state change stamps lastChangeTime so the next
     * saveIfChanged sees unsaved work, broadcasts STATUS_CHANGE with the state's enum name, and
     * forwards the change to listener when one is set.
     */
    private Listener statusListener =
            (file, state) -> {
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction(BROADCAST_STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
                intent.putExtra(AudioCacheService.EXTRA_FILE, file);
                AudioCacheService.this.broadcaster.sendBroadcast(intent);

                if (listener != null) {
                    listener.onStatusChange(file, state);
                }
            };

    /**
     * Creates a cache up front so currentCache is non-null even before onCreate; the status
     * listener is attached only in onCreate.
     */
    public AudioCacheService() {
        currentFileName = "";
        currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    // Intents from the AudioCacheSaver service
    private static final String SAVER_BROADCAST_SAVED = "com.fensaDex.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.fensaDex.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.fensaDex.AudioCacheSaver.broadcast.ERROR";

    /**
     * Handles the three saver outcomes the same way: it acts only when the reply names
     * pendingSaveName, clears that name, and then starts any queued load, so a load never overlaps
     * a save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(pendingSaveName)) {
                    // Stale event from earlier queue
                } else {
                    // Only a successful save advances lastSaveTime. For example, with a change
                    // stamped at 1000 and this reply at 1500, isSaveStale returns false until the
                    // next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // Clearing the name lets startSaving accept the same file again.
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(pendingSaveName)) {
                    // Stale event from earlier queue
                } else {
                    // A cancelled save leaves lastSaveTime alone, so the cache still counts as
                    // changed and the next saveIfChanged retries it.
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(pendingSaveName)) {
                    // Stale event from earlier queue
                } else {
                    // The generic error carries an empty file extra and no message.
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    // Intent to/from the AudioCacheLoader service
    private static final String BROADCAST_LOADED_AUDIO_CACHE = "com.fensaDex.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.fensaDex.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.fensaDex.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.fensaDex.AudioCacheLoader.broadcast.ERROR";

    /**
     * Merge loads started by loadAndMerge and ordinary loads started by startLoading both reply
     * here; the merge flag echoed in the reply chooses the path.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_LOADED_AUDIO_CACHE.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Unlike the other loader replies, LOADED is not matched against pendingLoadName
                // here; a missing or empty name is the only thing dropped.
                if (fileName == null || fileName.length() <= 0) {
                    // Stale event from earlier queue
                } else {
                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (merge) {
                        // A merge reply for the file that is already open is ignored with no
                        // broadcast.
                        if (!fileName.equals(currentFileName)) {
                            // Relies on the loaded cache being registered in the static map under
                            // its own name; if it is not there, the merge ends without any
                            // broadcast.
                            AudioCacheMap cache = findCache(fileName);
                            if (cache == null) {
                                return; // Can't merge cache we can't find
                            }
                            // Adopting the callbacks makes the loaded cache report deletes and
                            // state changes through this service once it becomes current.
                            cache.deleteCallback = deleteCallback;
                            cache.statusListener = statusListener;
                            if (cache != currentCache && currentCache != null) {
                                // Entries of the open cache are merged into the loaded one, and
                                // the loaded one then becomes current, so data flows into the
                                // loaded object.
                                cache.mergeFrom(currentCache);
                            }
                            currentCache = cache;
                            // Registered under the open file's name, not the loaded name, so the
                            // open file now maps to the merged cache; the loaded name is removed
                            // from the map below.
                            registerCache(currentFileName, currentCache);

                            // Delete loaded file, then note in preferences that there's
                            // nothing to load for that file next time.
                            File file = getFileStreamPath(fileName);
                            // The path is taken before the asynchronous delete; its callback is
                            // empty, so the outcome of the delete is never reported.
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(result -> {
                                });
                                task.execute(path);
                            }
                            // Marks the name as not found, so a later loadAndMerge of the same
                            // file returns at once through isNotFound.
                            markNotFound(AudioCacheService.this, fileName);

                            // Clear from cache
                            if (fileName != null && fileName.length() > 0 && caches != null) {
                                caches.remove(fileName);
                            }

                            // The merged cache counts as changed, so the next saveIfChanged writes
                            // it under the open file's name.
                            lastChangeTime = System.currentTimeMillis();
                            // LOADED names the file that was merged in, not the open file.
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Stale event from earlier queue, or a load of a file that isn't open:
                        // the loader registered it, and its pending name is cleared.
                        if (!fileName.equals(currentFileName)) {
                            // A reply for a file that is no longer open only releases
                            // pendingLoadName, so a later startLoading of that name is not
                            // blocked.
                            if (fileName.equals(pendingLoadName)) pendingLoadName = "";
                            return;
                        }

                        // pendingLoadName still holds this name during the call. If switchCache
                        // finds no registered cache and calls startLoading, that call returns
                        // early on the duplicate check, which is why the name is cleared only
                        // afterwards. Otherwise, the open cache's entries merge into the loaded
                        // one.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        pendingLoadName = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(pendingLoadName)) {
                    // Stale event from earlier queue
                } else {
                    // A cancelled load broadcasts CANCELLED only when the reply names the load in
                    // flight.
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            } else if (BROADCAST_FILE_NOT_FOUND.equals(action)) {
                // During a merge, a missing file is remembered in preferences so the merge is not
                // tried again; for an ordinary load that is in flight, clients get a generic
                // error.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName == null || !fileName.equals(pendingLoadName)) {
                        // Stale event from earlier queue
                    } else {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge errors are neither broadcast nor marked as not found, so a later
                // loadAndMerge of the same file tries again.
                if (merge) {
                    // Ignore errors while merging
                } else {
                    if (fileName == null || !fileName.equals(pendingLoadName)) {
                        // Stale event from earlier queue
                    } else {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    // Intents to/from the FileDownloader service
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.fensaDex.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.fensaDex.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.fensaDex.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.fensaDex.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.fensaDex.FileDownloader.broadcast.ERROR";
    private static final String DOWNLOADER_ACTION_CANCEL = "com.fensaDex.FileDownloader.action.CANCEL";

    /**
     * Every downloader event carries the cache file name that was open when the download was
     * requested. Events for that file, or for URIs the current cache holds, update the current
     * cache. Downloads finished for another file are also sent to the AudioCacheUpdater. The five
     * action checks are separate ifs, but an intent has only one action, so at most one branch
     * runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the name is missing or another file is open now; then only URIs the
            // current cache already holds are acted on.
            boolean forCurrentFile = fileName != null && fileName.equals(currentFileName);
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return; // ignore
                if (!forCurrentFile && !currentCache.hasItem(fromUri)) return; // ignore

                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // Marks the item DOWNLOADING and tracks it; adding a URI already in the ArraySet
                // changes nothing.
                currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                addPending(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return; // ignore

                if (forCurrentFile || currentCache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Pin the item.
                    currentCache.setPinned(fromUri, true);
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Autoplay fires the PendingIntent carried in the event itself; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pi =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch( PendingIntent.CanceledException ignored ) {
                                // The receiver no longer exists.
                            }
                        }
                    }

                    // Computed before the URI leaves the set. Any download for the open file
                    // counts as pending even if it was never added, so it always decrements the
                    // counter.
                    boolean wasPending = forCurrentFile || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (wasPending) {
                        // For example, two downloads started give a count of 2. The first
                        // completion leaves 1 and the notification stays; the second gives 0,
                        // saves if changed, and stopForeground(true) removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This runs whenever another file was open at request time, even if the branch
                // above also updated the current cache for the same URI.
                if (!forCurrentFile) {
                    // Pass this download for another audio cache to the AudioCacheUpdater.
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The updater needs the owning file, the URI and the local path; any missing
                    // value drops the forward.
                    if (fileName == null || fileName.isEmpty() ||
                            fromUri == null || fromUri.isEmpty() ||
                            toPath == null || toPath.isEmpty()) {
                        return; // We need all of this information.
                    }
                    Intent i = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Every original extra is copied, autoplay included, and then the key and
                        // path are written again under the updater's own keys.
                        i.putExtras(intent.getExtras());
                    }
                    i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                    i.putExtra(EXTRA_KEY, fromUri);
                    i.putExtra(EXTRA_PATH, toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                }
            }
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return; // ignore
                if (!forCurrentFile && !currentCache.hasItem(fromUri)) return; // ignore

                // Missing byte counts read as 0.
                long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                // Show the filename we're downloading.
                String status = "";

                // The notification text is the last path segment, so /sdcard/music/track.mp3 shows
                // track.mp3. Backslashes are tried when there is no slash, and a path with neither
                // is shown whole.
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                if (toPath != null) {
                    int index = toPath.lastIndexOf('/');
                    if (index < 0) {
                        index = toPath.lastIndexOf('\\');
                    }
                    if (index >= 0) {
                        status = toPath.substring(index + 1);
                    } else {
                        status = toPath;
                    }
                }

                // Update notification.
                Notification notification = getNotificationBuilder()
                        .setContentText(status)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Posting under the id passed to startForeground replaces the foreground
                // notification in place. The shared builder keeps its title and icon, and only the
                // text and progress change.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return; // ignore
                if (!forCurrentFile && !currentCache.hasItem(fromUri)) return; // ignore

                // CANCELLED updates the cache state, but no CANCELLED broadcast is sent to clients
                // for a download.
                currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                // Same bookkeeping as a completed download: it leaves the pending set and lowers
                // the count. At zero it saves if changed and leaves the foreground.
                boolean wasPending = forCurrentFile || isPending(fromUri);
                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return; // ignore
                if (!forCurrentFile && !currentCache.hasItem(fromUri)) return; // ignore

                currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // Clients get the downloader's own message when there is one, and otherwise the
                // generic error with an empty file extra.
                if (errorMessage == null || errorMessage.length() <= 0) {
                    broadcastError();
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    broadcaster.sendBroadcast(errorIntent);
                }

                boolean wasPending = forCurrentFile || isPending(fromUri);
                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Intents to/from the AudioCacheUpdater service
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.fensaDex.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.fensaDex.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.fensaDex.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.fensaDex.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Replies from the AudioCacheUpdater about downloads whose file was not open when they
     * finished. These replies carry the key and path under the updater's own extra names.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // A reply without a key is ignored entirely, autoplay included.
                if (key == null || key.length() <= 0) return; // ignore

                String path = intent.getStringExtra(EXTRA_PATH);

                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent pi =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch( PendingIntent.CanceledException ignored ) {
                            // The receiver no longer exists.
                        }
                    }
                }

                // DOWNLOADED is broadcast either way; the pending set and counter change only if
                // this service is still tracking the key.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error replies do no more than bookkeeping for tracked keys; clients
                // get no broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Creates the broadcaster first, because every receiver registration and broadcast uses it.
     * Each receiver is registered only while its field is null, and onDestroy unregisters and
     * nulls them again.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. Its id must match the one
        // getNotificationBuilder uses, or notifications on those versions have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel, only on API 26+.
            final String CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with no badge, lights or vibration, and hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing cache or the shared EMPTY instance with a fresh one of the default
        // size.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // The constructor's cache gets its status listener here, so changes to it are broadcast
        // only after onCreate.
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Register to receive broadcasts from FileDownloader
            IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            // Register to receive broadcasts from AudioCacheSaver
            IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(SAVER_BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // Save and load names start empty when their receivers are registered, so no old
                // reply counts as current.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            // Register to receive broadcasts from AudioCacheLoader
            IntentFilter loaderFilter = new IntentFilter(BROADCAST_LOADED_AUDIO_CACHE);
            loaderFilter.addAction(BROADCAST_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            // Register to receive broadcasts from AudioCacheUpdater
            IntentFilter updaterFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            updaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            updaterFilter.addAction(UPDATER_BROADCAST_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do no work beyond starting the service.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Save the audio cache. The name is optional. If it is not given,
            // the current name will be used. The flag is also optional.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = currentFileName;
            }
            // Without the flag the save always runs; with it, the save runs only when a change is
            // newer than the last save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isSaveStale()) {
                // saveCache always writes currentCache, so a name other than the open file stores
                // the open cache under that name and registers it there.
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load the audio cache. Name is optional.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = currentFileName;
            }
            // An empty name falls back to the open file; startLoading then ignores it if it is
            // still empty or already loading.
            startLoading(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The result of downloadFile is discarded; failures show up only as broadcasts or as
            // no download.
            downloadFile(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(fromUri);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless a
        // new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a ServiceBinder built with this service, for clients that bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Return true if you would like to have the service's
        // onRebind(Intent) method later called when new clients bind to it.
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The size argument passed to every AudioCacheMap created in this file.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each broadcast helper below builds a fresh intent with CATEGORY_DEFAULT and sends it through
     * the local broadcaster, which must already exist.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty file extra and no message extra, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Delete failures pass a URI key as fileName, so the file extra may hold a key rather than a
     * file name.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fileName);
        broadcaster.sendBroadcast(intent);
    }

    // Save our audio cache if it changed since the last save.
    private void saveIfChanged() {
        // Saves under the open file's name only when a change is newer than the last successful
        // save.
        if (isSaveStale()) {
            startSaving(currentFileName, currentCache);
        }
    }

    // Save current audio cache.
    private void saveCache(String fileName) {
        // The cache saved is always the open one; only the name varies.
        startSaving(fileName, currentCache);
    }

    // Save audio cache.
    private void startSaving(String fileName, AudioCacheMap cache) {
        // Nothing is queued. An empty name, a null cache, or a save of the name already in flight
        // is dropped. A save of another name replaces pendingSaveName, so the earlier save's reply
        // is then treated as stale.
        if (fileName == null || fileName.length() <= 0 ||
                cache == null || fileName.equals(pendingSaveName)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name; the cache itself is placed in the static map
        // under that name before the saver starts.
        registerCache(fileName, cache);
        saveIntent.putExtra(EXTRA_FILENAME, fileName);
        pendingSaveName = fileName;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    // Start loading the audio cache.
    final void startLoading(String fileName) {
        // Already loading?
        if (fileName == null || fileName.length() <= 0 || fileName.equals(pendingLoadName)) return;

        // pendingLoadName is set before the service starts, so a repeat request for the same name
        // returns at the check above until the loader replies.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        pendingLoadName = fileName;
        startService(intent);
        if (fileName.equals(queuedLoadName)) {
            queuedLoadName = "";
        }
    }

    // Find a previously created audio cache.
    public static AudioCacheMap findCache(String fileName) {
        // Returns null for a null or empty name, or when no cache has been registered yet.
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                cache = caches.get(fileName);
            }
        }
        return cache;
    }

    public static void registerCache(String fileName, AudioCacheMap cache) {
        // An empty name is ignored; a null cache removes that name's entry. The map is created on
        // first use.
        if (fileName == null || fileName.length() <= 0) return;
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) return;

        if (cache != null) {
            caches.put(fileName, cache);
        } else {
            caches.remove(fileName);
        }
    }

    // Load an audio cache and merge its contents with the current audio cache.
    // The loaded audio cache is then deleted.
    public final void loadAndMerge(String fileName) {
        // Skips names recorded as not found by an earlier merge, and skips the open file.
        // pendingLoadName is not set here, so merge loads run beside ordinary loads and are not
        // deduplicated.
        if (fileName.length() <= 0 || isNotFound(this, fileName)) return;

        // Don't load our currently open list.
        if (fileName.equals(currentFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // The flag is echoed back by the loader and sends the reply down the merge path of
        // AudioCacheLoaderReceiver.
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * Registering first keeps the old cache reachable under its name after currentCache moves on;
     * the save then writes it under that name.
     */
    private void persistCurrent() {
        // Be sure the old cache stays in memory so we find it again.
        registerCache(currentFileName, currentCache);

        // Save current list.
        saveCache(currentFileName);
    }

    /**
     * The merge flag matters only when a cache for the name is already registered. A new name gets
     * a fresh empty cache, and the old current cache's entries are not carried over.
     */
    private void switchCache(String fileName, boolean merge) {
        // Switch to the new cache, merging, if hinted.
        AudioCacheMap newCache = findCache(fileName);
        if (newCache == null) {
            // This is a new file so we create a new cache bucket to
            // correspond to it.
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            startLoading(fileName);
        } else {
            // The cache for this name already exists. We switch to it.
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // Merging copies the old current cache into the found one only when they are different
            // objects.
            if (merge && currentCache != null) {
                if (newCache != currentCache) {
                    newCache.mergeFrom(currentCache);
                }
            }
            currentCache = newCache;
        }
        // The name changes after the cache does, so the next downloader event or load reply is
        // compared against the new file.
        currentFileName = fileName;
    }

    public final void setCurrentFile(String fileName) {
        // Empty names are ignored and reopening the open file does nothing. For example, with a
        // open, opening b saves a under its name and then switches without merging. If b is
        // registered it becomes current unchanged; otherwise a fresh cache is made and b is
        // loaded.
        if (fileName.length() <= 0) return;
        if (currentCache != null) {
            if (fileName.equals(currentFileName)) return;

            // With no file open yet, the first name is opened with the merge hint and nothing is
            // saved first.
            if (currentFileName == null || currentFileName.length() <= 0) {
                // No current file yet: merge the current cache into the new one.
                switchCache(fileName, true);
                return;
            }
            persistCurrent();
        }
        switchCache(fileName, false);
    }

    /**
     * True only when a change is stamped later than the last successful save; both start at 0, so
     * a new instance is not stale until something changes.
     */
    private boolean isSaveStale() {
        return (lastChangeTime > lastSaveTime);
    }

    private void addPending(String key) {
        // The set is created lazily and is null whenever nothing is pending.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // A null key or an empty tracker counts as not pending.
        if (pendingDownloads == null || key == null) return false;

        return pendingDownloads.contains(key);
    }

    // Prefetch if we don't already have the item in cache.
    @Override
    public final boolean downloadIfNeeded(String fromUri) {
        // No overwrite, no autoplay and no PendingIntent; an item already on disk is only marked
        // READY.
        return downloadFile(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and shared by downloadFile and the progress handler, so text and progress set
        // on it carry over into later builds.
        if (notificationBuilder == null) {
            final String CHANNEL_ID = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Prefetch and cache the indicated url fromUri to an autogenerated
    // local file name.
    @Override
    public final boolean downloadFile(
            String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Avoid duplicate effort for multiple calls for the same item.
        if (isPending(fromUri)) return true;

        // The pending check runs first, so a URI already downloading returns true even with no
        // cache. An empty URI or a missing cache returns false.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) return false;

        String toPath;
        // A cached item whose file still exists is only marked READY and announced; if the file is
        // gone, or overwrite is requested, it is downloaded again.
        if (!overwrite && currentCache.isCached(fromUri)) {
            toPath = currentCache.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                // We already have this downloaded.
                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Refused downloads return false before any state, notification or counter changes.
        if (!CachePolicy.canDownload()) return false;

        // The notification is shown once the checks pass, so the service is in the foreground
        // whenever a download starts.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        // Marking the item QUEUED goes through statusListener, so it also stamps a change and
        // broadcasts STATUS_CHANGE.
        currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
        // mkdirs returns false when the directory already exists, and its result is not checked.
        File dir = new File(currentCache.getDirectory());
        dir.mkdirs();

        // Create a temp file name for the download.
        String tempPath = currentCache.createTempPath(fromUri);
        // A temp path is recorded in the cache, but the downloader is given the final path from
        // getPath.
        currentCache.setTempPath(fromUri, tempPath);

        // The download request is carried entirely by these extras; the downloader sends them back
        // in its events.
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
        // The downloader is asked for audio and told that HTML responses are not acceptable.
        i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        i.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The open file's name travels with the request so each reply can be matched to the file
        // that asked for it.
        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        // Never overwrite.
        i.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
        startService(i);

        // Keep track of pending items to avoid redundancy.
        addPending(fromUri);
        // The URI is tracked only after the downloader is started; isPending then makes repeat
        // requests return true at once.
        return true;
    }

    private void showForegroundNotification(Notification notification) {
        // Every call counts one active download that is started. The count goes down when a
        // pending download finishes, is cancelled or fails.
        activeDownloads++;
        // All downloads share one notification id, so starting another only replaces the
        // foreground notification's content.
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // A cancel is sent only for QUEUED or DOWNLOADING items, and other states are left alone.
        // The state, pending set and counter change later, when the downloader replies CANCELLED.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) return;

        CacheItem.CacheState state = currentCache.getState(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent =
                    new Intent(DOWNLOADER_ACTION_CANCEL,
                            null, getApplicationContext(),
                            FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
            return;
        }
    }

    // Unpins the item and resets its state once its file is deleted.
    private FileDeleteTask.Callback createDeleteCallback(final String fromUri, final String toPath) {
        // Runs when the FileDeleteTask finishes. On success it unpins the item, sets it READY and
        // broadcasts DELETED; on failure it broadcasts a localized error carrying the key.
        FileDeleteTask.Callback callback = result -> {
            if (result) {
                currentCache.setPinned(fromUri, false);
                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        };
        return callback;
    }

    // Delete any downloaded file of a cached item.
    @Override
    public final boolean deleteCached(final String fromUri) {
        // Returns false for a missing cache or empty URI, when CachePolicy forbids downloads, or
        // when the item is not cached.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) return false;
        if (!CachePolicy.canDownload()) return false;
        if (!currentCache.isCached(fromUri)) return false;

        String path = currentCache.getPath(fromUri);
        // An item with no path counts as handled, and nothing changes.
        if (path == null || path.length() <= 0) return true;

        File file = new File(path);
        // If the file is already gone, the item is reset at once with no DELETED broadcast;
        // otherwise the reset and broadcast wait for the asynchronous delete.
        if (!file.exists()) {
            currentCache.setPinned(fromUri, false);
            currentCache.setState(fromUri, CacheItem.CacheState.READY);
        } else {
            FileDeleteTask.Callback callback = createDeleteCallback(fromUri, path);
            FileDeleteTask task = new FileDeleteTask(callback);
            task.execute(path);
        }
        // True here means the request was accepted, not that the file is already deleted.
        return true;
    }

    /**
     * Each accessor below delegates to currentCache, which is null only after onDestroy; in that
     * case they return empty defaults or do nothing.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    @Override
    public final void setPinned(String key, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(key, pinned);
        }
    }

    @Override
    public final void setPriority(String key, int priority) {
        if (currentCache != null) {
            currentCache.setPriority(key, priority);
        }
    }

    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    @Override
    public final void setProgressState(String key, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressState(key, progress, state);
        }
    }

    @Override
    public final String getCurrentPath() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public final String getPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    @Override
    public final String getTempPath(String key) {
        if (currentCache != null) {
            return currentCache.getTempPath(key);
        }
        return "";
    }

    private static void markNotFound(Context context, String fileName) {
        // Store a preference that there's nothing to load for that file.
        if (fileName == null || fileName.length() <= 0) return;

        // Writes to a private preferences file named after this service; apply writes
        // asynchronously, so a read right after may run before it reaches disk.
        SharedPreferences settings = context.getSharedPreferences(NOTFOUND_PREFERENCE_NAME, MODE_PRIVATE);
        if (settings == null) return;

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;

        // Only a true value is ever stored, and nothing in this file clears the mark.
        editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
        editor.apply();
    }

    private static boolean isNotFound(Context context, String fileName) {
        // An empty name, or one never marked, reads as false, so the merge goes ahead.
        if (fileName == null || fileName.length() <= 0) return false;

        SharedPreferences settings = context.getSharedPreferences(NOTFOUND_PREFERENCE_NAME, MODE_PRIVATE);
        if (settings == null) return false;

        return settings.getBoolean(NOTFOUND_PREFIX + fileName, false);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and the pending names cleared, so no helper reply reaches
        // this instance afterwards.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is nulled, because it passes that cache to startSaving.
        // pendingSaveName was just cleared, so the duplicate check does not block this save, but
        // its reply reaches no receiver here.
        saveIfChanged();

        if (currentCache != null) {
            // The cache may stay in the static map, so its callbacks are detached and its later
            // changes no longer call into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }
}
