package com.fensaDex;

/*
 * Callback for received metadata
 */
final class TrackMetadataCallback implements MetadataFetchTask.ItemCallback {
    final Audio605353 owner;
    final AudioItem item;

    TrackMetadataCallback(Audio605353 owner, AudioItem item) { 
        this.owner = owner; 
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final StreamMetadata metadata) {
        owner.loadTrackInfo(item, metadata);
    }

    @Override
    public final void onFetchError(final String msg, final int errId) {
        // Only error ids -3 and -1 record the message. All other errors are ignored.
        if (errId == -3 || errId == -1) {
            owner.lastBadHtml = msg;
        }
    }
}
