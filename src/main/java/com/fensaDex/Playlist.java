/*
 * Holds an unmodifiable ordered list of AudioItems with a cursor into it, and moves that cursor
 * through list order or a drawn shuffle order under the repeat mode. PlaylistExpander builds a
 * Playlist from parallel resource arrays, or reads podcast RSS feeds over HTTP into remote items,
 * and build() copies its settings into the new list. PlaylistLoader writes a Playlist's fields and
 * items as one JSON object to a file in the app's files directory and reads it back;
 * compare-and-set on its state lets load do its work only from PENDING. The shuffle order is drawn
 * on first need and kept until shuffle() is called again.
 */
package com.fensaDex;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a cursor (the current index), shuffle and repeat modes.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistBuildMode { AUTOMATIC }

    /**
     * Only END_OF_TRACK lets ONE_TRACK hold the cursor; a MANUAL move under ONE_TRACK acts as
     * under OFF.
     */
    enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * One generator shared by the shuffles of every playlist.
     */
    private static final Random RANDOM = new Random();

    String playlistId;
    String name;
    /**
     * A loaded list takes the saved value instead, which is null when the file has no such key.
     */
    String assetFolder = "audio";
    /**
     * getClass().getName() of the screen that owns the list; its notification opens that screen.
     */
    String ownerClassName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    String userAgent;
    boolean enableRequestFastChecks;
    /**
     * Milliseconds, copied from the expander that built the list or from the saved file.
     */
    int connTimeout;
    int readTimeout;

    /**
     * The constructor copies the caller's list before wrapping it, so later changes to that list
     * do not reach this one.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; it starts at 0 when there are items. setCurrentIndex and load
     * store any int without a range check, so readers go through getItem or isValidIndex.
     */
    private int currentIndex;
    /**
     * Play order in SHUFFLE mode: order[position] = item index. Made by shuffle(), on first need.
     */
    private int[] order;

    private Playlist(String playlistId, String name, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.name = name;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Null for any index out of range, including -1, so callers can pass the cursor unchecked.
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // The -1 test keeps an unset cursor from matching the -1 that indexOfItem or indexOfUri
        // return on a miss.
        return index != -1 && index == currentIndex;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOfItem(AudioItem item) {
        // Linear scan with AudioItem.matches; the first match wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same list by id (its content may since have been expanded or reloaded).
     */
    boolean isSamePlaylist(Playlist other) {
        // Lists without an id never match, not even two of them.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    boolean isIdentical(Object other) {
        // Reference identity, unlike isSamePlaylist, which compares only ids.
        return this == other;
    }

    /**
     * Draws a new play order for SHUFFLE mode, with the current track first. The items keep
     * their indexes.
     */
    void shuffle() {
        // Example: items 0 to 4 with currentIndex 2 may give [2, 4, 0, 3, 1]; with an invalid
        // cursor every index is shuffled and none is put first.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        // Either way the order holds each index exactly once, so its length equals size().
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    boolean sharesOrderWith(Playlist other) {
        // Same object, or same id with equal shuffle orders; two lists never shuffled have null
        // orders, which Arrays.equals counts as equal.
        return this == other || (isSamePlaylist(other) && Arrays.equals(order, other.order));
    }

    // Order rules: SEQUENTIAL plays the list order, SHUFFLE the order drawn by shuffle(). No
    // current track: both moves go to the first of the order. moveToNext: at the END_OF_TRACK,
    // ONE_TRACK stays on the current track; past the end ALL_TRACKS wraps to the first, OFF stays
    // and returns false (nothing more to play). moveToPrevious: before the start ALL_TRACKS wraps
    // to the last, otherwise it stays on the first.
    boolean moveToNext(AdvanceReason reason) {
        final int n = items.size();
        if (n == 0) {
            return false;
        }
        // In SHUFFLE this may draw the order first, with the current track at position 0, so the
        // first move goes to a random other track.
        int position = positionOfCurrent();
        if (position < 0) {
            currentIndex = trackAt(0);
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.END_OF_TRACK) {
            return true;
        }
        // Example: order [2, 4, 0, 3, 1] and currentIndex 0 give position 2, then position 3 and
        // currentIndex 3; from item 1 at position 4 the end is passed.
        if (++position >= n) {
            // OFF, and ONE_TRACK on a MANUAL move, stop here and leave the cursor on the last
            // track of the order.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    void moveToPrevious() {
        final int n = items.size();
        if (n == 0) {
            return;
        }
        int position = positionOfCurrent();
        if (position < 0) {
            position = 0;
        } else if (--position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
        }
        currentIndex = trackAt(position);
    }

    private boolean inShuffledOrder() {
        // Setting shuffleMode alone draws no order; the first move or position lookup in SHUFFLE
        // does.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int positionOfCurrent() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // In SEQUENTIAL the position is the index itself; in SHUFFLE it is found by scanning
        // order, and -1 if the index is not in it.
        if (!inShuffledOrder()) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        // Callers pass positions in 0 to size()-1, which the order array covers once
        // inShuffledOrder has drawn it.
        return inShuffledOrder() ? order[position] : position;
    }

    /**
     * A list is expandable when one of its tracks is a podcast feed, which the playlist manager
     * fetches to turn into items.
     */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesRes);
        final String[] files = resources.getStringArray(trackFilesRes);
        // The loop stops at the shorter array; files is read only for its length.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook called before a service list is compared with a screen's list; nothing to check.
     */
    static void checkConsistency() {
    }

    /**
     * Builds a playlist from the four parallel track arrays (addTracksFromResources, no network),
     * or expands podcast feeds into remote items (expand, network; run on a worker thread).
     */
    public static class PlaylistExpander {

        /**
         * PENDING until expand() runs; a list filled only by addTracksFromResources stays PENDING,
         * which build() accepts.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED }

        String playlistKey;
        String ownerClassName;
        PlaylistBuildMode buildMode = PlaylistBuildMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String userAgent;
        boolean enableRequestFastChecks;
        /**
         * Milliseconds: 15 s to connect and 30 s to read each feed; build() copies both to the
         * Playlist.
         */
        int connTimeout = 15000;
        int readTimeout = 30000;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() may run on another thread while expand() runs.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * The feed connection in progress, so cancel() can disconnect it and break a blocking
         * read; null between feeds.
         */
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context context) {
            // No id and no name, so isSamePlaylist never matches the built list; feeds are
            // requested with the package name as user agent.
            this.name = null;
            this.userAgent = context.getPackageName();
        }

        PlaylistExpander(String playlistId, String name) {
            // userAgent stays null here, so readFeed sends no User-Agent header.
            this.playlistKey = playlistId;
            this.name = name;
        }

        PlaylistExpander addTracksFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            // The four arrays are indexed in step by files; a shorter titles, descriptions or
            // types array throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * The list, or null when expand() failed or was cancelled.
         */
        Playlist build() {
            // A cancelled expander yields null even if expand() finished; a pending one builds
            // from whatever items were added.
            if (cancelled || state == State.FAILED) {
                return null;
            }
            // The Playlist constructor copies items, so later additions on this expander do not
            // change the built list.
            final Playlist playlist = new Playlist(playlistKey, name, items);
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.userAgent = userAgent;
            playlist.enableRequestFastChecks = enableRequestFastChecks;
            playlist.connTimeout = connTimeout;
            playlist.readTimeout = readTimeout;
            return playlist;
        }

        /**
         * Podcast entries become the remote items of their feed's episodes, other entries become
         * items as they are. Any feed that cannot be read fails the whole expansion (build()
         * then returns null). Returns this expander.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                // The cancel flag is read before each entry, so a cancel stops the loop with the
                // items read so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // readFeed appends episodes straight to items, so a feed failing part way
                        // leaves earlier episodes, but FAILED makes build() return null.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                state = State.DONE;
            } catch (IOException | XmlPullParserException e) {
                // An IOException raised by cancel()'s disconnect also ends up here, so state
                // becomes FAILED beside the cancelled flag.
                state = State.FAILED;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancelled check below, so a cancel() arriving around it either
            // sees this connection or has already set the flag.
            connection = conn;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                if (userAgent != null) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }
                conn.setConnectTimeout(connTimeout);
                conn.setReadTimeout(readTimeout);
                // getResponseCode sends the request; the timeouts and header must be set before
                // it.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                try (InputStream in = conn.getInputStream()) {
                    final XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the XML declaration or the
                    // stream.
                    parser.setInput(in, null);
                    String channelTitle = null;
                    AudioItem episode = null;
                    // Example: a channel title Show followed by an item with title Ep 1 and an
                    // enclosure url gives one REMOTE item with album Show, title Ep 1 and that url
                    // as uri.
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        final String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(tag)) {
                                episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                                episode.album = channelTitle;
                            } else if (episode == null) {
                                if ("title".equals(tag) && channelTitle == null) {
                                    channelTitle = parser.nextText();
                                }
                            } else if ("title".equals(tag)) {
                                episode.title = parser.nextText();
                            } else if ("description".equals(tag)) {
                                episode.description = parser.nextText();
                            } else if ("enclosure".equals(tag)) {
                                // The enclosure's url attribute is the episode's audio uri; an
                                // item without one is dropped at its end tag.
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            if (episode.uri != null) {
                                items.add(episode);
                            }
                            episode = null;
                        }
                    }
                }
            } finally {
                // Cleared before the disconnect, so cancel() no longer reaches a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        boolean isPending() {
            // Both report false once cancelled, whatever state expand() left.
            return state == State.PENDING && !cancelled;
        }

        boolean isRunning() {
            return state == State.RUNNING && !cancelled;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Safe from any thread: a running expand() stops at its next feed or read.
         */
        void cancel() {
            // The flag is set before the disconnect, so readFeed's check or the loop condition
            // sees it even when no connection is open yet.
            cancelled = true;
            final HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files directory and loads it back.
     */
    public static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Lets load and save move state only from the state they expect, by compareAndSet on the
         * volatile field.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /**
         * Other threads may set CANCELLED at any time; the loader never overwrites it.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * System.currentTimeMillis() taken by save, or the value read by load.
         */
        long savedAtMillis;
        /**
         * The list to save, replaced by the loaded list when load succeeds.
         */
        private Playlist playlist;

        /**
         * For loading: playlist stays null until a load succeeds.
         */
        PlaylistLoader() {
        }

        PlaylistLoader(Playlist toSave) {
            this.playlist = toSave;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it cannot be
         * read or holds no valid playlist.
         */
        void load(Context context, String fileName) throws IOException {
            // Only from PENDING: a second call, a cancelled loader or one already used by save
            // returns without reading or throwing, and getPlaylist stays as it was.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is read, then decoded as UTF-8, the charset save writes.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    // uri and trackType are required; a missing key throws JSONException and an
                    // unknown type name throws IllegalArgumentException from valueOf, both
                    // reported as a bad file.
                    final AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("trackType")));
                    // Absent optional keys come back as null, not as empty strings.
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    list.add(item);
                }
                // The constructor sets currentIndex to 0 or -1; the saved index replaces it below
                // without a range check.
                final Playlist loaded = new Playlist(json.optString("playlistId", null), json.optString("name", null), list);
                loaded.assetFolder = json.optString("assetFolder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // valueOf throws IllegalArgumentException for an unknown mode name.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.userAgent = json.optString("userAgent", null);
                // Required keys, which save always writes.
                loaded.enableRequestFastChecks = json.getBoolean("enableRequestFastChecks");
                loaded.connTimeout = json.getInt("connTimeout");
                loaded.readTimeout = json.getInt("readTimeout");
                savedAtMillis = json.getLong("savedAtMillis");
                // Kept even if another thread set CANCELLED meanwhile; the compareAndSet then
                // fails and state stays CANCELLED.
                playlist = loaded;
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                // Wrapped, with the cause kept, so callers handle IOException only.
                throw new IOException("bad playlist file " + fileName, e);
            } catch (IOException e) {
                // This includes FileNotFoundException when the file is absent.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The loaded list (null if none was loaded).
         */
        Playlist getPlaylist(Context context) {
            // For a loader built with a list to save, this is that list until a load replaces it.
            return playlist;
        }

        /**
         * Writes the list given to the constructor and stamps savedAtMillis.
         */
        void save(Context context, String fileName) throws IOException {
            // The result is ignored, so save runs in any state, but only a loader that is RUNNING
            // moves on to DONE or FAILED.
            STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING);
            try {
                final JSONArray array = new JSONArray();
                // Reads the items of the list given to the constructor.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year)
                            .put("trackType", item.trackType.name()));
                }
                // Stamped before writing, so savedAtMillis changes even if the write then fails.
                savedAtMillis = System.currentTimeMillis();
                // Null string fields are left out of the file, because put with a null value
                // removes the key; load's optString with a null default turns them back into null.
                final JSONObject json = new JSONObject().put("savedAtMillis", savedAtMillis)
                        .put("playlistId", playlist.playlistId).put("name", playlist.name)
                        .put("assetFolder", playlist.assetFolder)
                        .put("ownerClassName", playlist.ownerClassName).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("userAgent", playlist.userAgent)
                        .put("enableRequestFastChecks", playlist.enableRequestFastChecks)
                        .put("connTimeout", playlist.connTimeout).put("readTimeout", playlist.readTimeout)
                        .put("items", array);
                // Replaces any earlier file of that name with the UTF-8 JSON text.
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                // Wrapped so callers handle one exception type.
                throw new IOException(e);
            }
        }
    }
}
