/*
 * A Parcelable value that holds one track's URI, display text, tag fields and TrackType. The type
 * decides how AudioService opens the track: ASSET items come from the packaged assets and all
 * others are opened by URI. Items are identified by URI and type only, so two items with different
 * titles or tags still count as the same track.
 */
package com.fensaDex;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a remote file, a live stream or (before expansion) a
 * podcast feed.
 */
public class AudioItem implements Parcelable {

    /**
     * Parsed case-insensitively from the tokens of the screens' track_types arrays.
     */
    enum TrackType {
        ASSET, REMOTE, STREAM, PODCAST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The token is trimmed and upper-cased in the root locale, so " remote " yields REMOTE on
         * any device language; an unknown token makes valueOf throw IllegalArgumentException.
         */
        static TrackType parse(String token) {
            return valueOf(token.trim().toUpperCase(Locale.ROOT));
        }
    }

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Same track: same URI and type. The empty item (no URI) matches nothing.
     */
    boolean matches(AudioItem other) {
        // For example, two items with URI "a.mp3", one ASSET and one REMOTE, do not match; titles
        // and tags are never compared.
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    /**
     * Tolerates null on both sides: a null first item gives false, and matches rejects a null
     * second item.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    static AudioItem empty() {
        // The URI is null, so this item matches no other item, itself included.
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The fields are written in a fixed order that createFromParcel reads back in the same
        // order. The type is written as its enum name, so trackType must be non-null here.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type stays null only until its name, written last, is read below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
