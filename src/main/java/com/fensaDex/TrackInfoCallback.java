package com.fensaDex;

/**
 * Receives the tags that AssetInfoTask or RemoteMetadataTask read, on the UI thread.
 */
interface TrackInfoCallback {
    /** info is null when the file's tags cannot be read. */
    void onTrackInfo(MediaInfo info);
}
