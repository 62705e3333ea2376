/*
 * Drives one MediaPlayer per track through the states Stopped, Preparing, Playing and Paused,
 * broadcasting each change. Every broadcast carries the default category: player state, track
 * change, now-playing text, seek position and errors. A play command for a playlist the service
 * does not hold fires the caller's load intent and records the wanted ID and index. The managers
 * later call the static hooks, which find the instance through the running field and post the
 * hand-over to the main thread, where commands and player callbacks also run. While a track is set
 * up, the service stays in the foreground with a notification.
 */
package com.fensaDex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The player. It plays the tracks of a Playlist with MediaPlayer, takes its commands as start
 * intents, and reports to the screens with local broadcasts. The screens bind to it and hand it
 * their playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Only play() sets Preparing and only onPrepared sets Playing. Pause switches Playing to
     * Paused. Stop, fail and the end of the list return the state to Stopped.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.fensaDex.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fensaDex.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fensaDex.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.fensaDex.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.fensaDex.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.fensaDex.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.fensaDex.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.fensaDex.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fensaDex.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.fensaDex.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.fensaDex.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.fensaDex.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.fensaDex.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.fensaDex.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fensaDex.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.fensaDex.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.fensaDex.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.fensaDex.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the static hooks that the playlist managers call.
     */
    private static volatile AudioService running;

    /**
     * Position in ms at which the next prepared track starts; used up by it.
     */
    public int startPosition;

    /**
     * The static hooks arrive on manager worker threads and post through this handler, so the
     * hand-over runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Taken from any start intent that carries the extra and sent with every state broadcast; it
     * begins as the STREAM ordinal.
     */
    private int playerType = PlayerType.STREAM.ordinal();

    /**
     * A play request that waits for its playlist to be loaded (see onPlaylistLoaded).
     */
    private boolean autoPlay;
    /**
     * The ID and index a deferred play request will use once handOver receives a list with this
     * ID.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published so the static hooks can reach this instance; onDestroy clears it, so hooks
        // after that do nothing.
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored. Every path returns START_NOT_STICKY, so the
        // system does not restart the service after killing it.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        // The player type persists across commands: an intent without the extra keeps the previous
        // value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        switch (intent.getAction()) {
            case ACTION_PLAY:
                // Set to -1 when the extra is missing.
                final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // A request can be deferred only if it names a playlist and brings a load intent.
                // It is deferred when no playlist is held or the held one has a different ID.
                if (playlistId != null && loadIntent != null
                        && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                    // Not our list: have the manager load it, and play once it arrives.
                    autoPlay = true;
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the pending request, so nothing plays.
                        autoPlay = false;
                    }
                } else if (isPrepared() && playlist != null
                        && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                    // If the same track is already prepared, it is not restarted; resume only acts
                    // when paused, so a playing track simply continues.
                    resume();
                } else {
                    // Any other case starts the index from the beginning; with no playlist, play
                    // returns without effect.
                    play(index);
                }
                break;
            case ACTION_PAUSE:
                // Only a playing player is paused, so a pause while Preparing or Stopped is
                // ignored.
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
                break;
            case ACTION_STOP:
                // stop releases the player and leaves the foreground first; stopSelf then ends the
                // service, which runs onDestroy.
                stop();
                stopSelf();
                break;
            case ACTION_PREVIOUS:
                if (playlist != null) {
                    // The result of moveToPrevious is not checked; whatever index is current
                    // afterwards is played.
                    playlist.moveToPrevious();
                    play(playlist.getCurrentIndex());
                }
                break;
            case ACTION_NEXT:
                // Next plays only when the playlist agrees to advance for a MANUAL reason;
                // otherwise the current track keeps going.
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts the track at the index of the current playlist from its start.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before a new one is made, so at most one MediaPlayer is held
        // at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing, the track change and the new title are broadcast before the data source is
        // set, so the screens show the new track while it loads.
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        // The service enters the foreground here, before prepareAsync, so it runs as a foreground
        // service while the track is buffered.
        showNotification();
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.assetFolder;
                // Asset URIs are relative to the playlist's asset folder. With an empty folder,
                // "song.mp3" opens as is; with folder "music", it opens "music/song.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(
                        TextUtils.isEmpty(folder) ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation runs asynchronously; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // An asset that cannot be opened or a bad URI ends playback with an error broadcast
            // instead of leaving the state at Preparing.
            fail();
        }
    }

    private void resume() {
        if (state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        // With the item cleared, getNowPlayingText falls back to the no-track string.
        currentItem = null;
        stopForeground(true);
        // This guard stops a second Stopped broadcast when stop runs while already stopped.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    private void fail() {
        // The title is read before stop clears currentItem; if there is no item, null is formatted
        // into the message.
        final String title = currentItem != null ? currentItem.title : null;
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens before start, so playback begins at the offset; a value of zero or less
        // is ignored.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say: ONE_TRACK plays the track again,
     * ALL_TRACKS wraps around at the end, OFF stops there.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.END_OF_TRACK)) {
            play(playlist.getCurrentIndex());
        } else {
            // With no playlist, or none that will advance, the service stops and leaves the
            // foreground.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Every call broadcasts, even when the state is unchanged, and the current player type
        // travels with it.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Runs the service in the foreground while a track is on; the notification opens the screen
     * that owns the playlist.
     */
    private void showNotification() {
        // Android 8.0 and later need a notification channel; it is created again each time a track
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);
        // playlist is non-null here because play checked it; without an owner class name, tapping
        // the notification opens nothing.
        if (playlist.ownerClassName != null) {
            final Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        final Notification notification = builder.build();
        // startForeground with the same ID replaces the notification, so each new track updates
        // the shown title.
        startForeground(NOTIFICATION_ID, notification);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /**
     * True while the track plays from a URL rather than from a packaged asset.
     */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    /**
     * A track is loaded, so its duration, position and now-playing text are valid.
     */
    public boolean isPrepared() {
        // Preparing is left out: the MediaPlayer exists then but has no duration or position yet.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    public int getCurrentPosition() {
        // -1 signals that no track is prepared; getDuration uses the same convention.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not the one the player actually
            // reaches.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters expose the action strings that onStartCommand accepts, so callers can build
     * command intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by a playlist manager on its worker thread after a load.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // Loaded and expanded lists go through the same hand-over.
        handOver(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread with the expanded list.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * On the main thread, the running service takes the list if it waits for it to play a track,
     * or if it holds an older copy of it while stopped.
     */
    private static void handOver(Playlist newer) {
        // The field is read once into a local, so the posted task works on the instance found now
        // even if the field changes later.
        final AudioService service = running;
        if (service == null || newer == null || newer.playlistId == null) {
            return;
        }
        service.mainHandler.post(() -> {
            // A pending play takes the list by matching ID and clears the request before playing
            // the stored index.
            if (service.autoPlay && newer.playlistId.equals(service.pendingPlaylistId)) {
                service.autoPlay = false;
                service.setPlaylist(newer);
                service.play(service.pendingTrackIndex);
            } else if (service.isStopped() && newer.isSamePlaylist(service.playlist)) {
                service.setPlaylist(newer);
            }
        });
    }
}
