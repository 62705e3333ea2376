package com.fensaDex;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; any of them may be null.
 */
class MediaInfo {
    String title;
    String artist;
    String album;
    String year;

    /** The tags the retriever reads from its data source; an untagged file has them all null. */
    static MediaInfo read(MediaMetadataRetriever retriever) {
        MediaInfo info = new MediaInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
