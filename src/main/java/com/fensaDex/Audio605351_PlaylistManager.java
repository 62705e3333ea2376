/*
 * Background worker that loads a saved playlist from a file, expands the current playlist from
 * string-array resources, and saves a playlist to a file, handling one queued intent at a time on
 * the IntentService worker thread. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can poll it through readStatus and its helpers.
 * Every load, expand or save request ends in a local broadcast. The loaded or expanded playlist is
 * kept in a static field shared by every instance, which ACTION_EXPAND and ACTION_SAVE read, so a
 * load or expand must come first. Cancellation arrives through onStartCommand on the main thread
 * and is checked by the worker after a load or expand returns.
 */
package com.fensaDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio605351_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.fensaDex.Audio605351.PlaylistManager.";
	private static final String PREFS_NAME = "com.fensaDex.Audio605351.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_TITLES_RES_ID = "com.fensaDex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fensaDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fensaDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.fensaDex.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = "com.fensaDex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fensaDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fensaDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_STATUS = "com.fensaDex.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fensaDex.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and cleared nowhere in this class, so once set, every later load
	 * or expand on this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Assigned in onCreate; every broadcast helper relies on onCreate having run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio605351_PlaylistManager() {
		super("Audio605351_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader wraps the playlist being written, so it is not marked
		// cancelled; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a queued load or expand is still running. The cancel intent still goes to super, so
		// onHandleIntent later receives it and matches no action.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename fails before any loader is created; when it is null,
				// the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;					
				}
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked before the result, so a playlist loaded just as a cancel
				// arrived is discarded and not made current.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist == null) {
					// broadcast a warning that the file wasn't loaded, but no
					// error
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader was cancelled or failed
					// without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (newPlaylist != null) {
						// broadcast a message with the newly loaded playlist id
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist current = currentPlaylist;
				if (current == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = (current != null) ? current.playlistId : null;
				// Resource ids default to 0 when missing, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so callers must
				// supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save is requested only with a non-empty filename; a null filename still passes
				// here and is rejected inside savePlaylist with an error broadcast.
				final boolean saveAfterExpanding =
					("".equals(filename))
					? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;
				if (cancelled) {
					newPlaylist = null;
				} else if (current == null) {
					newPlaylist = null;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(current.playlistId, current.name);
						if (expander != null) {
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expander gets the same user agent, fast-check flag, timeouts and
							// owner class as the current playlist.
							expander.userAgent = current.userAgent;
							expander.enableRequestFastChecks = current.enableRequestFastChecks;
							expander.connTimeout = current.connTimeout;
							expander.readTimeout = current.readTimeout;
							expander.ownerClassName = current.ownerClassName;

							String[] paths = resources.getStringArray(filesResId);
							newPlaylist = expander.expand(paths, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// As in the load branch, cancellation wins over a finished result; the error
				// carries the id of the playlist that was being expanded.
				if (cancelled || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist; currentPlaylist is swapped
					// afterwards.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs in the same worker call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Any other action, including ACTION_CANCEL, does nothing here.
				if (ACTION_SAVE.equals(action)) {
					updateStatus(PlaylistStatus.SAVING);
					// Saves whatever playlist is current; if none has been loaded or expanded yet,
					// savePlaylist reports ERROR_SAVING.
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled during the load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long fileDate;
				// now is taken before the load starts, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					fileDate = loader.savedAtMillis;
					long age = (now - fileDate);
					// A maxAge of 0 or less turns the check off. A negative age means the
					// timestamp is in the future, which also counts as stale. With maxAge one day
					// and a file 25 hours old, age is 90000000, so the status is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is returned and handed to AudioService; a stale
						// one is dropped and null is returned.
						result = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. During a save, onDestroy sees SAVING and leaves this
			// loader alone, while ACTION_CANCEL still marks it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistStatus newStatus) {
		// The field feeds EXTRA_STATUS in broadcasts; the stored copy lets other components read
		// the status through readStatus.
		status = newStatus;
		persistStatus(STATUS_KEY, newStatus);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());		
				// commit writes synchronously, so readStatus sees the new value once updateStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. Otherwise valueOf maps the stored name back,
	 * reversing the name() written by persistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, not a live instance, so they work with no service
	 * running and report the last state written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context packageContext, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio605351_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the saved file loads
		// whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of error from EXTRA_STATUS, for example CANCELLED_LOADING or
		// ERROR_SAVING; filename and playlist id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
